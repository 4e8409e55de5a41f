// Publisher helper (proxy library): the banner and interstitial listener proxies.
package com.ixtafen.proxy.proxies

import android.content.Context
import com.anythink.banner.api.ATBannerListener
import com.anythink.core.api.ATAdInfo
import com.anythink.interstitial.api.ATInterstitialListener
import com.ixtafen.proxy.putAdId
import com.ixtafen.proxy.trackAdLtv

class LtvTokenProxy(private val adjustLtvToken: String) : ATBannerListener {
    override fun onBannerShow(info: ATAdInfo?) = trackAdLtv(adjustLtvToken, info)
}

class ContextProxy(private val context: Context) : ATBannerListener {
    override fun onBannerShow(info: ATAdInfo?) = putAdId(context, info)
}

class InterstitialLtvTokenProxy(private val adjustLtvToken: String) : ATInterstitialListener {
    override fun onInterstitialAdShow(info: ATAdInfo?) = trackAdLtv(adjustLtvToken, info)
}

class InterstitialContextProxy(private val context: Context) : ATInterstitialListener {
    override fun onInterstitialAdShow(info: ATAdInfo?) = putAdId(context, info)
}
