/*
 * A callable that replays onAdDisplayFailed with the captured ad and error, either of which may be
 * null, on each MaxAdListener it receives.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

internal class MaxAdDisplayFailedNotify(private val ad: MaxAd?, private val error: MaxError?) : (MaxAdListener) -> Unit {
    override fun invoke(listener: MaxAdListener) {
        listener.onAdDisplayFailed(ad, error)
    }
}
