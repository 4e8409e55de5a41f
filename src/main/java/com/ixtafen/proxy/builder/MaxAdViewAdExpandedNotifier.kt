/*
 * Keeps one MaxAd and, when applied to a MaxAdViewAdListener, reports it through onAdExpanded,
 * reusing the same ad on every call.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener

internal class MaxAdViewAdExpandedNotifier(private val ad: MaxAd) : (MaxAdViewAdListener) -> Unit {

    override fun invoke(listener: MaxAdViewAdListener) {
        listener.onAdExpanded(ad)
    }

}
