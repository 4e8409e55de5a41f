/*
 * A callable that delivers one captured AdsInfo, which may be null, to the onAdsListener of the
 * listener it is given.
 */
package com.ixtafen.proxy.builder

import com.ixtafen.quantum.mixcore.core.listener.AdsListener

internal class AdsInfoNotify(private val info: AdsListener.AdsInfo?) : (AdsListener) -> Unit {
    override fun invoke(listener: AdsListener) {
        listener.onAdsListener(info)
    }
}
