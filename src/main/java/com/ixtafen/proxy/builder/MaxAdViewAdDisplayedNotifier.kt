/*
 * Keeps one MaxAd, and each call on a MaxAdViewAdListener passes that ad to onAdDisplayed, so one
 * instance can serve many listeners.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener

internal class MaxAdViewAdDisplayedNotifier(private val ad: MaxAd) : (MaxAdViewAdListener) -> Unit {

    override fun invoke(listener: MaxAdViewAdListener) {
        listener.onAdDisplayed(ad)
    }

}
