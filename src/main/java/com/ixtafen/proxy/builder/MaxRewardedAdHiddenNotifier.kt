/*
 * Keeps one MaxAd, and each application to a MaxRewardedAdListener calls onAdHidden with that same
 * ad.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxRewardedAdListener

internal class MaxRewardedAdHiddenNotifier(private val ad: MaxAd) : (MaxRewardedAdListener) -> Unit {

    override fun invoke(listener: MaxRewardedAdListener) {
        listener.onAdHidden(ad)
    }

}
