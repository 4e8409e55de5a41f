/*
 * Holds an ad together with its MaxError, and applying it to a MaxAdViewAdListener passes both, ad
 * first, to onAdDisplayFailed.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError

internal class MaxAdViewAdDisplayFailedNotifier(private val ad: MaxAd, private val error: MaxError) : (MaxAdViewAdListener) -> Unit {

    override fun invoke(listener: MaxAdViewAdListener) {
        listener.onAdDisplayFailed(ad, error)
    }
}
