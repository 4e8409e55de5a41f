/*
 * Builds an ATNativeEventListener for native ads that relays every event to the base builder's
 * notifyListeners. The listener given to the constructor goes to ListenerProxyBuilder. withContext
 * and withAdjustLtvToken each register one native-specific proxy through addProxy and return the
 * builder, so setup calls can be chained.
 */
package com.ixtafen.proxy.builder

import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener
import com.ixtafen.proxy.listener.NativeAdjustLtvTokenProxy
import com.ixtafen.proxy.listener.NativeContextProxy

class ATNativeEventListenerProxyBuilder(listener: ATNativeEventListener)
    : ListenerProxyBuilder<ATNativeEventListener>(listener) {
    override fun createListener(): ATNativeEventListener {
        // Each of the five overrides passes its own arguments to notifyListeners unchanged, with
        // null views and infos and any progress value included, so nothing is filtered or altered
        // here.
        return object : ATNativeEventListener {
            override fun onAdImpressed(view: ATNativeAdView?, info: ATAdInfo?) {
                notifyListeners { onAdImpressed(view, info) }
            }

            override fun onAdClicked(view: ATNativeAdView?, info: ATAdInfo?) {
                notifyListeners { onAdClicked(view, info) }
            }

            override fun onAdVideoStart(view: ATNativeAdView?) {
                notifyListeners { onAdVideoStart(view) }
            }

            override fun onAdVideoEnd(view: ATNativeAdView?) {
                notifyListeners { onAdVideoEnd(view) }
            }

            override fun onAdVideoProgress(view: ATNativeAdView?, progress: Int) {
                notifyListeners { onAdVideoProgress(view, progress) }
            }
        }
    }

    fun withContext(context: Context): ATNativeEventListenerProxyBuilder {
        addProxy(NativeContextProxy(context))
        return this
    }
    fun withAdjustLtvToken(adjustLtvToken: String): ATNativeEventListenerProxyBuilder {
        addProxy(NativeAdjustLtvTokenProxy(adjustLtvToken))
        return this
    }
}
