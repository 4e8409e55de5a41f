/*
 * Drives one ATSplashAd. It is created with the splash unit id and a proxy listener, then the
 * constructor sets local extras and either reports an ad that is already ready or starts a load.
 * Load success, timeout and no-ad errors map to the inherited onAdReady and onAdFailed, and showAd
 * renders into the container passed at construction.
 */
package com.ixtafen.ad

import android.app.Activity
import android.view.ViewGroup
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.abstractadlib.BaseSplashAd
import com.ixtafen.proxy.builder.ATSplashAdListenerProxyBuilder
import com.ixtafen.util.AdLogger

class SplashAd(
    activity: Activity,
    container: ViewGroup,
    allowSkip: Boolean,
    jumpCallback: () -> Unit,
) : BaseSplashAd(activity, container, allowSkip, jumpCallback), ATSplashAdListener {
    /**
     * Initialized before the init block because Kotlin runs initializers in declaration order; the
     * init block uses it right away.
     */
    private val splashAd: ATSplashAd = run {
        val adUnitId = activity.getString(R.string.top_on_splash_id)
        val listener = ATSplashAdListenerProxyBuilder(this).withAdjustLtvToken(activity.getString(R.string.adjust_ad_ltv)).withContext(activity).build()
        ATSplashAd(activity, adUnitId, null, listener, 4000)
    }

    init {
        val localMap = HashMap<String, Any>()
        localMap["key_width"] = -1
        localMap["key_height"] = -1
        localMap["ad_click_confirm_status"] = true
        splashAd.setLocalExtra(localMap)
        // An ad that is already ready is reported at once, without a new request.
        if (splashAd.isAdReady) {
            onAdReady()
        } else {
            splashAd.loadAd()
        }
        ATSplashAd.checkSplashDefaultConfigList(activity, activity.getString(R.string.top_on_splash_id), null)
    }

    override fun showAd() {
        splashAd.show(activity, container)
    }

    override fun onAdClick(adInfo: ATAdInfo?) {
        logClick(AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))
        AdLogger.d("AdNotifierSplashImpTag", "onAdClick", 2)
    }

    override fun onAdDismiss(adInfo: ATAdInfo?, extraInfo: ATSplashAdExtraInfo?) {
        AdLogger.d("AdNotifierSplashImpTag", "onAdDismiss", "anythink_network")
        onDismissed(AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))
    }

    override fun onAdLoadTimeout() {
        onAdFailed()
    }

    override fun onAdLoaded(isTimeout: Boolean) {
        // A load flagged as timed out is ignored here; only a timely load calls onAdReady.
        if (!isTimeout) {
            onAdReady()
        }
    }

    override fun onAdShow(adInfo: ATAdInfo?) {
        AdLogger.d("AdNotifierSplashImpTag", "onAdShow", 1)
        logShow(AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))
    }

    override fun onNoAdError(adError: AdError?) {
        onAdFailed()
    }

}
