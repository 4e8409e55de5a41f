/*
 * Wraps an optional banner listener in a builder that produces one ATBannerListener whose every
 * callback is routed through the inherited notifyListeners. Before that listener is created,
 * callers can chain withAdjustLtvToken and withContext to register an LtvTokenProxy and a
 * ContextProxy through addProxy.
 */
package com.ixtafen.proxy.builder

import android.content.Context
import com.anythink.banner.api.ATBannerListener
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.ixtafen.proxy.proxies.ContextProxy
import com.ixtafen.proxy.proxies.LtvTokenProxy

class ATBannerListenerProxyBuilder(listener: ATBannerListener?) :
    ListenerProxyBuilder<ATBannerListener>(listener = listener) {

    /**
     * Each call returns a new anonymous object. Each of its seven overrides hands notifyListeners
     * a block that repeats the same callback with the argument as received, null included.
     */
    override fun createListener(): ATBannerListener {
        val result = object : ATBannerListener {
            override fun onBannerAutoRefreshFail(p0: AdError?) = notifyListeners {
                onBannerAutoRefreshFail(p0)
            }

            override fun onBannerAutoRefreshed(p0: ATAdInfo?) = notifyListeners {
                onBannerAutoRefreshed(p0)
            }

            override fun onBannerClicked(p0: ATAdInfo?) = notifyListeners {
                onBannerClicked(p0)
            }

            override fun onBannerClose(p0: ATAdInfo?) = notifyListeners {
                onBannerClose(p0)
            }

            override fun onBannerFailed(p0: AdError?) = notifyListeners {
                onBannerFailed(p0)
            }

            override fun onBannerLoaded() = notifyListeners {
                onBannerLoaded()
            }

            override fun onBannerShow(p0: ATAdInfo?) = notifyListeners {
                onBannerShow(p0)
            }
        }
        return result
    }

    /**
     * Because of apply, the call returns this builder for chaining. The token is wrapped in a new
     * LtvTokenProxy and handed to addProxy.
     */
    fun withAdjustLtvToken(adjustLtvToken: String) =
            apply { addProxy(LtvTokenProxy(adjustLtvToken = adjustLtvToken)) }

    fun withContext(context: Context) =
            apply { addProxy(ContextProxy(context = context)) }
}
