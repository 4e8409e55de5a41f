/*
 * Wraps one ATInterstitial and keeps a native ad, shown in an InterstitialDialog, as a fallback.
 * Both start loading on construction, and isReady is true when either has an ad. showDialog
 * chooses between them by comparing the eCPM each one reports. All interstitial callbacks come
 * through one proxy listener, which is reused when load replaces the ATInterstitial for a new
 * activity.
 */
package com.ixtafen.ad

import android.app.Activity
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.abstractadlib.AdEventCallback
import com.ixtafen.ad.custom.InterstitialDialog
import com.ixtafen.proxy.builder.ATInterstitialListenerProxyBuilder
import com.ixtafen.util.AdLogger

class InterstitialAd(activity: Activity) : com.ixtafen.abstractadlib.InterstitialAd(activity), ATInterstitialListener, AdEventCallback {
    private var interstitial: ATInterstitial = ATInterstitial(activity, activity.getString(R.string.top_on_interstitial_id))
    /**
     * Fallback on native PLACE_3; this object is added to its listeners in init and removed in
     * onResume.
     */
    private val fallbackAd = NativeAdController(activity, NativeAdController.PlacementId.PLACE_3, -1, -1)
    private val adListener = ATInterstitialListenerProxyBuilder(this).withAdjustLtvToken(activity.getString(R.string.adjust_ad_ltv)).withContext(activity).build()
    override fun onAdLoadSuccess(isInterstitial: Boolean, isFullPage: Boolean, from: String) {}
    override fun onResume(activity: Activity) {
        // Destroys the fallback's current ad and stops listening to it; nothing here registers the
        // listener again.
        fallbackAd.destroyAd()
        fallbackAd.listeners.removeListener(this)
    }

    init {
        interstitial.setAdListener(adListener)
        interstitial.load()
        fallbackAd.listeners.addListener(this)
    }

    /**
     * Needs both the isAdReady flag and a ready status from checkAdStatus; a null status counts as
     * not ready.
     */
    private fun hasReadyAd(): Boolean {
        if (interstitial.isAdReady) {
            val adRet = interstitial.checkAdStatus()
            if(adRet != null && adRet.isReady()){
                return true
            }
        }
        return false
    }

    private fun showFallback(activity: Activity) {
        InterstitialDialog(activity, fallbackAd).show()
        // A new fallback load starts as soon as the dialog is shown.
        fallbackAd.reloadAd()
    }

    override fun isReady(): Boolean = hasReadyAd() || fallbackAd.isAdReady

    /**
     * Swaps in an interstitial bound to the given activity but keeps the same proxy listener;
     * reload instead loads again on the existing instance.
     */
    override fun load(activity: Activity) {
        interstitial = ATInterstitial(activity, activity.getString(R.string.top_on_interstitial_id))
        interstitial.setAdListener(adListener)
        interstitial.load()
    }

    override fun onInterstitialAdClicked(adInfo: ATAdInfo?) {
        logClick(AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))
    }

    override fun onInterstitialAdClose(adInfo: ATAdInfo?) {
        logOk(AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))
        AdLogger.d("AdNotifierInterstitialTag", "onAdClose", AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))

    }

    override fun onInterstitialAdLoadFail(adError: AdError?) {
        onLoadFailed()
        AdLogger.d("AdNotifierInterstitialTag", "onAdLoadFailed", adError?.code, adError?.desc)

    }

    override fun onInterstitialAdLoaded() {
        onLoadSuccess()
        AdLogger.d("AdNotifierInterstitialTag", "onAdLoaded")

    }

    override fun onInterstitialAdShow(adInfo: ATAdInfo?) {
        logShow(AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))
        AdLogger.d("AdNotifierInterstitialTag", "onAdShow", AdNetworkMapper.mapNetwork(adInfo?.networkFirmId))

    }

    override fun onInterstitialAdVideoEnd(adInfo: ATAdInfo?) {
    }

    override fun onInterstitialAdVideoError(adError: AdError?) {
        logError(null)
    }

    override fun onInterstitialAdVideoStart(adInfo: ATAdInfo?) {
    }

    override fun reload() {
        interstitial.load()
    }

    override fun showDialog(activity: Activity) {
        // When both are ready, the higher eCPM wins, and a missing value counts as 0.0. A tie goes
        // to the fallback unless both values are 0.0, in which case nothing is shown. E.g. 1.2 vs
        // 1.2 shows the fallback, while 0.0 vs 0.0 shows neither.
        if (hasReadyAd() && fallbackAd.isAdReady) {
            val interstitialEcpm = interstitial.checkAdStatus()?.atTopAdInfo?.ecpm ?: 0.0
            val fallbackEcpm = fallbackAd.getAtNative().checkAdStatus()?.atTopAdInfo?.ecpm ?: 0.0
            if (interstitialEcpm > fallbackEcpm) {
                interstitial.show(activity)
            } else if (fallbackEcpm != 0.0) {
                showFallback(activity)
            }
        } else if (hasReadyAd()) {
            interstitial.show(activity)
        } else {
            showFallback(activity)
        }
    }
}
