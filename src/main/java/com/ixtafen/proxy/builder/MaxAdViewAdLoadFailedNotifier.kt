/*
 * Carries an ad unit id string, not a MaxAd, plus a MaxError, and passes both to a
 * MaxAdViewAdListener's onAdLoadFailed.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError

internal class MaxAdViewAdLoadFailedNotifier(private val adUnitId: String, private val error: MaxError) : (MaxAdViewAdListener) -> Unit {

    override fun invoke(listener: MaxAdViewAdListener) {
        listener.onAdLoadFailed(adUnitId, error)
    }

}
