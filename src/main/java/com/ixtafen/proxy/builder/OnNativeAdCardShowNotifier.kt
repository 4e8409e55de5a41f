/*
 * Carries no data, so one shared object serves every call, and each call invokes the listener's
 * onShow.
 */
package com.ixtafen.proxy.builder

import com.ixtafen.nativead.card.listener.OnNativeAdCardListener

internal object OnNativeAdCardShowNotifier : (OnNativeAdCardListener) -> Unit {

    override fun invoke(listener: OnNativeAdCardListener) {
        listener.onShow()
    }

}
