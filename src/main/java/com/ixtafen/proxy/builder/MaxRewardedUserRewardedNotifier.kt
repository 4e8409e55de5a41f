/*
 * Pairs an ad with a MaxReward and, when applied to a MaxRewardedAdListener, passes both, ad
 * first, to onUserRewarded.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

internal class MaxRewardedUserRewardedNotifier(private val ad: MaxAd, private val reward: MaxReward) : (MaxRewardedAdListener) -> Unit {

    override fun invoke(listener: MaxRewardedAdListener) {
        listener.onUserRewarded(ad, reward)
    }

}
