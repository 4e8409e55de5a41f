/*
 * Keeps one MaxAd, and applying this to a MaxAdViewAdListener forwards that same ad to its
 * onAdHidden.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener

internal class MaxAdViewAdHiddenNotifier(private val ad: MaxAd) : (MaxAdViewAdListener) -> Unit {

    override fun invoke(listener: MaxAdViewAdListener) {
        listener.onAdHidden(ad)
    }

}
