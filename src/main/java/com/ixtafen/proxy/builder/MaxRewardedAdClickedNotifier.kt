/*
 * Keeps one MaxAd and, when applied to a MaxRewardedAdListener rather than a MaxAdViewAdListener,
 * passes it to onAdClicked.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxRewardedAdListener

internal class MaxRewardedAdClickedNotifier(private val ad: MaxAd) : (MaxRewardedAdListener) -> Unit {

    override fun invoke(listener: MaxRewardedAdListener) {
        listener.onAdClicked(ad)
    }

}
