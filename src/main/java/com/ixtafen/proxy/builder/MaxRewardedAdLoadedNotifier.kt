/*
 * Keeps one MaxAd, and applying this to a MaxRewardedAdListener calls its onAdLoaded with that
 * same ad.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxRewardedAdListener

internal class MaxRewardedAdLoadedNotifier(private val ad: MaxAd) : (MaxRewardedAdListener) -> Unit {

    override fun invoke(listener: MaxRewardedAdListener) {
        listener.onAdLoaded(ad)
    }

}
