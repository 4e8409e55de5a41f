/*
 * Builds an ATSplashAdListener that forwards all six of its splash callbacks, with their arguments
 * unchanged, to the inherited notifyListeners as a block run against a listener. The wrapped
 * listener goes to the base builder. withContext and withAdjustLtvToken queue a ContextAction or
 * an AdjustLtvTokenAction through addAction and return the same builder, so they can be chained
 * before the listener is built.
 */
package com.ixtafen.proxy.builder

import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import com.ixtafen.proxy.action.AdjustLtvTokenAction
import com.ixtafen.proxy.action.ContextAction

class ATSplashAdListenerProxyBuilder(listener: ATSplashAdListener) : ListenerProxyBuilder<ATSplashAdListener>(listener) {

    /**
     * Each override only forwards the call and never reads or changes its arguments, so nullable
     * ad info and errors pass through unchanged.
     */
    override fun createListener(): ATSplashAdListener = object : ATSplashAdListener {
        override fun onAdLoaded(loaded: Boolean) {
            notifyListeners { onAdLoaded(loaded) }
        }

        override fun onNoAdError(e: AdError?) {
            notifyListeners { onNoAdError(e) }
        }

        override fun onAdShow(info: ATAdInfo?) {
            notifyListeners { onAdShow(info) }
        }

        override fun onAdDismiss(cashAdInfo: ATAdInfo?, closeAdInfo: ATSplashAdExtraInfo?) {
            notifyListeners { onAdDismiss(cashAdInfo, closeAdInfo) }
        }

        override fun onAdClick(info: ATAdInfo?) {
            notifyListeners { onAdClick(info) }
        }

        override fun onAdLoadTimeout() {
            notifyListeners { onAdLoadTimeout() }
        }
    }

    fun withContext(context: Context): ATSplashAdListenerProxyBuilder {
        addAction(ContextAction(context))
        return this
    }

    fun withAdjustLtvToken(adjustLtvToken: String): ATSplashAdListenerProxyBuilder {
        addAction(AdjustLtvTokenAction(adjustLtvToken))
        return this
    }
}
