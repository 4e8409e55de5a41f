/*
 * Keeps one AdInfo and, when applied to an OnNativeAdCardListener, passes it to onAdSelect, so
 * every listener receives the same AdInfo.
 */
package com.ixtafen.proxy.builder

import com.ixtafen.nativead.card.info.AdInfo
import com.ixtafen.nativead.card.listener.OnNativeAdCardListener

internal class OnNativeAdCardAdSelectNotifier(private val adInfo: AdInfo) : (OnNativeAdCardListener) -> Unit {

    override fun invoke(listener: OnNativeAdCardListener) {
        listener.onAdSelect(adInfo)
    }
}
