/*
 * A callable that replays onAdRevenuePaid with its captured ad, which may be null, on a
 * MaxAdRevenueListener rather than a MaxAdListener.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener

internal class MaxAdRevenuePaidNotify(private val ad: MaxAd?) : (MaxAdRevenueListener) -> Unit {
    override fun invoke(listener: MaxAdRevenueListener) {
        listener.onAdRevenuePaid(ad)
    }
}
