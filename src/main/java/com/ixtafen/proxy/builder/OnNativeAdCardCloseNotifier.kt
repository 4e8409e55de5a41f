/*
 * Carries no data, so one shared object serves every call, and each call invokes the listener's
 * onClose.
 */
package com.ixtafen.proxy.builder

import com.ixtafen.nativead.card.listener.OnNativeAdCardListener

internal object OnNativeAdCardCloseNotifier : (OnNativeAdCardListener) -> Unit {

    override fun invoke(listener: OnNativeAdCardListener) {
        listener.onClose()
    }

}
