/*
 * A callable that replays onAdLoadFailed with the captured ad unit id and error, both nullable, on
 * the MaxAdListener passed in.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

internal class MaxAdLoadFailedNotify(private val adUnitId: String?, private val error: MaxError?) : (MaxAdListener) -> Unit {
    override fun invoke(listener: MaxAdListener) {
        listener.onAdLoadFailed(adUnitId, error)
    }
}
