/*
 * Keeps one MaxAd and, when applied to a MaxAdViewAdListener, hands that same ad to its
 * onAdClicked.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener

internal class MaxAdViewAdClickedNotifier(private val ad: MaxAd) : (MaxAdViewAdListener) -> Unit {

    override fun invoke(listener: MaxAdViewAdListener) {
        listener.onAdClicked(ad)
    }

}
