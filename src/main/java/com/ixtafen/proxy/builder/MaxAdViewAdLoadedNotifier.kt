/*
 * Keeps one MaxAd and, when applied to a MaxAdViewAdListener, passes that same ad to its
 * onAdLoaded.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener

internal class MaxAdViewAdLoadedNotifier(private val ad: MaxAd) : (MaxAdViewAdListener) -> Unit {

    override fun invoke(listener: MaxAdViewAdListener) {
        listener.onAdLoaded(ad)
    }

}
