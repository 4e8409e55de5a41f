/*
 * Carries an ad unit id string and a MaxError, not a MaxAd, and passes both to a
 * MaxRewardedAdListener's onAdLoadFailed.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxRewardedAdListener

internal class MaxRewardedAdLoadFailedNotifier(private val adUnitId: String, private val error: MaxError) : (MaxRewardedAdListener) -> Unit {

    override fun invoke(listener: MaxRewardedAdListener) {
        listener.onAdLoadFailed(adUnitId, error)
    }

}
