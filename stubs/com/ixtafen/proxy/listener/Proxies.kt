// Publisher helper (proxy library): the native and rewarded-video listener proxies.
package com.ixtafen.proxy.listener

import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.ixtafen.proxy.putAdId
import com.ixtafen.proxy.trackAdLtv

class NativeAdjustLtvTokenProxy(private val adjustLtvToken: String) : ATNativeEventListener {
    override fun onAdImpressed(view: ATNativeAdView?, info: ATAdInfo?) = trackAdLtv(adjustLtvToken, info)
}

class NativeContextProxy(private val context: Context) : ATNativeEventListener {
    override fun onAdImpressed(view: ATNativeAdView?, info: ATAdInfo?) = putAdId(context, info)
}

class RewardAdjustLtvTokenProxy(private val adjustLtvToken: String) : ATRewardVideoListener {
    override fun onRewardedVideoAdPlayStart(info: ATAdInfo?) = trackAdLtv(adjustLtvToken, info)
}

class RewardContextProxy(private val context: Context) : ATRewardVideoListener {
    override fun onRewardedVideoAdPlayStart(info: ATAdInfo?) = putAdId(context, info)
}
