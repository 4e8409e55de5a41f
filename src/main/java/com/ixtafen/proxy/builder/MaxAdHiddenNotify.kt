/*
 * A callable that replays onAdHidden with its captured ad, which may be null, on the MaxAdListener
 * passed in.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener

internal class MaxAdHiddenNotify(private val ad: MaxAd?) : (MaxAdListener) -> Unit {
    override fun invoke(listener: MaxAdListener) {
        listener.onAdHidden(ad)
    }
}
