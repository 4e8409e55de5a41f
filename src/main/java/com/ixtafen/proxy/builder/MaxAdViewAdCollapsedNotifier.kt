/*
 * Keeps one MaxAd, and each time this function is applied to a MaxAdViewAdListener it reports that
 * ad through onAdCollapsed.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener

internal class MaxAdViewAdCollapsedNotifier(private val ad: MaxAd) : (MaxAdViewAdListener) -> Unit {

    override fun invoke(listener: MaxAdViewAdListener) {
        listener.onAdCollapsed(ad)
    }

}
