/*
 * Holds an ad together with its MaxError and, when applied to a MaxRewardedAdListener, passes
 * both, ad first, to onAdDisplayFailed.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxRewardedAdListener

internal class MaxRewardedAdDisplayFailedNotifier(private val ad: MaxAd, private val error: MaxError) : (MaxRewardedAdListener) -> Unit {

    override fun invoke(listener: MaxRewardedAdListener) {
        listener.onAdDisplayFailed(ad, error)
    }

}
