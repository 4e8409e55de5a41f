/*
 * Builds an ATInterstitialListener over an optional wrapped listener and routes each of its eight
 * callbacks through the inherited notifyListeners. Before that listener is created,
 * withAdjustLtvToken and withContext can be chained to register interstitial-specific proxies
 * through addProxy.
 */
package com.ixtafen.proxy.builder

import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitialListener
import com.ixtafen.proxy.proxies.InterstitialContextProxy
import com.ixtafen.proxy.proxies.InterstitialLtvTokenProxy

class ATInterstitialListenerProxyBuilder(listener: ATInterstitialListener?) :
    ListenerProxyBuilder<ATInterstitialListener>(listener = listener) {

    /**
     * Each call builds a fresh anonymous listener. Each override passes notifyListeners a block
     * that invokes the identically named callback with the argument unchanged, whether it is a
     * nullable AdError or an ATAdInfo.
     */
    override fun createListener(): ATInterstitialListener {
        val result = object : ATInterstitialListener {
            override fun onInterstitialAdClicked(p0: ATAdInfo?) = notifyListeners {
                onInterstitialAdClicked(p0)
            }

            override fun onInterstitialAdClose(p0: ATAdInfo?) = notifyListeners {
                onInterstitialAdClose(p0)
            }

            override fun onInterstitialAdLoadFail(p0: AdError?) = notifyListeners {
                onInterstitialAdLoadFail(p0)
            }

            // Load success carries no ATAdInfo, unlike the show, click, close and video callbacks.
            override fun onInterstitialAdLoaded() = notifyListeners {
                onInterstitialAdLoaded()
            }

            override fun onInterstitialAdShow(p0: ATAdInfo?) = notifyListeners {
                onInterstitialAdShow(p0)
            }

            override fun onInterstitialAdVideoEnd(p0: ATAdInfo?) = notifyListeners {
                onInterstitialAdVideoEnd(p0)
            }

            override fun onInterstitialAdVideoError(p0: AdError?) = notifyListeners {
                onInterstitialAdVideoError(p0)
            }

            override fun onInterstitialAdVideoStart(p0: ATAdInfo?) = notifyListeners {
                onInterstitialAdVideoStart(p0)
            }
        }
        return result
    }

    /**
     * This uses InterstitialLtvTokenProxy, not the banner builder's LtvTokenProxy. Because of
     * apply, the call returns this builder for chaining.
     */
    fun withAdjustLtvToken(adjustLtvToken: String) =
            apply { addProxy(InterstitialLtvTokenProxy(adjustLtvToken = adjustLtvToken)) }

    fun withContext(context: Context) =
            apply { addProxy(InterstitialContextProxy(context = context)) }
}
