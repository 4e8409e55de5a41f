/*
 * Keeps one AdInfo and, when applied to an OnNativeAdCardListener, passes it to onClick, reusing
 * that AdInfo on every call.
 */
package com.ixtafen.proxy.builder

import com.ixtafen.nativead.card.info.AdInfo
import com.ixtafen.nativead.card.listener.OnNativeAdCardListener

internal class OnNativeAdCardClickNotifier(private val adInfo: AdInfo) : (OnNativeAdCardListener) -> Unit {

    override fun invoke(listener: OnNativeAdCardListener) {
        listener.onClick(adInfo)
    }

}
