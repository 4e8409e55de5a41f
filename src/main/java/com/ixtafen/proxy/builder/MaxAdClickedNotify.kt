/*
 * A callable that replays one captured onAdClicked call, whose ad may be null, on whichever
 * MaxAdListener is passed in.
 */
package com.ixtafen.proxy.builder

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener

internal class MaxAdClickedNotify(private val ad: MaxAd?) : (MaxAdListener) -> Unit {
    override fun invoke(listener: MaxAdListener) {
        listener.onAdClicked(ad)
    }
}
