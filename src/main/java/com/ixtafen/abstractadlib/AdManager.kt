/*
 * Holds the app's single video ad and single interstitial ad, and gates their use behind config
 * switches that default to on. initAdViews must run before the other video and interstitial calls
 * do anything: until then both fields are null, so every call is a no-op or returns null. Both ads
 * report through the shared loadNotifier and closeNotifier, so listeners registered here hear
 * events from whichever ad is current. Banners and splash screens are built fresh on each call and
 * are not tracked here.
 */
package com.ixtafen.abstractadlib

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.view.ViewGroup
import com.ixtafen.ad.AdSdkInitializer
import com.ixtafen.ad.RewardVideoAd
import com.ixtafen.ad.SplashAd
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.notifier.ListenerNotifier

object AdManager {
    private var videoAd: VideoAd? = null
    private var interstitialAd: InterstitialAd? = null

    /**
     * Listeners added here stay attached across activities, because initAdViews hands these same
     * notifiers to each ad it creates.
     */
    val loadNotifier = ListenerNotifier<AdEventCallback>()
    val closeNotifier = ListenerNotifier<AdShowListener>()

    /**
     * 取消插屏广告
     */
    fun dismissInterstitial() {
        interstitialAd?.dismissDialog()
    }

    /**
     * 恢复插屏广告展示
     */
    fun initInterstitial(activity: Activity) {
        interstitialAd?.onResume(activity)
    }

    /**
     * 销毁广告
     */
    fun releaseVideo(activity: Activity) {
        videoAd?.release(activity)
    }

    /**
     * 创建横幅广告
     * @param activity 页面
     * @param rootView 横幅容器
     */
    fun createBanner(
        activity: Activity,
        rootView: ViewGroup): com.ixtafen.ad.BannerAd {
        return com.ixtafen.ad.BannerAd(activity, rootView)
    }

    /**
     * 创建启动页
     */
    fun createSplash(
        activity: Activity,
        container: ViewGroup,
        isHot: Boolean,
        jumpCallback: () -> Unit
    ): SplashAd {
        return SplashAd(activity, container, isHot, jumpCallback)
    }

    /**
     * 获取插屏广告当前是否可以显示
     * @param checkTimeInterval 是否检查插屏展示时间间隔
     * @return null 未启用或未到展示间隔、true 广告已就绪、false 广告未就绪
     */
    fun canShowInterstitial(checkTimeInterval: Boolean) : Boolean? {
        // Besides the documented cases, null is also returned when initAdViews has not yet created
        // the interstitial.
        if (EwConfigSDK.getConfig().getBooleanValue("ew_interstitial_switch", true)) {
            return interstitialAd?.canShow(checkTimeInterval)
        }
        return null
    }

    /**
     * 获取视频广告当前是否可以显示
     */
    fun canShowVideo() : Boolean? {
        if (EwConfigSDK.getConfig().getBooleanValue("ew_video_switch", true)) {
            return videoAd?.isReady()
        }
        return null
    }

    /**
     * 首次调用时创建视频和插屏广告，之后切换页面时绑定新的 activity 并重新加载
     **/
    fun initAdViews(activity: Activity) {
        // Ads are created once, with the first activity. Later calls keep the existing objects,
        // reloading the video and rebinding the interstitial, which also calls its load with the
        // new activity.
        if (videoAd == null) {
            videoAd = RewardVideoAd(activity).apply {
                adLoadNotifier = AdManager.loadNotifier
                adCloseNotifier = AdManager.closeNotifier
            }
        } else {
            videoAd!!.reloadAd(activity) // 重新加载
        }
        if (interstitialAd == null) {
            interstitialAd = com.ixtafen.ad.InterstitialAd(activity).apply {
                adLoadNotifier = AdManager.loadNotifier
                adCloseNotifier = AdManager.closeNotifier
            }
        }else {
            interstitialAd!!.setActivity(activity) // 重新加载
        }
    }

    fun initSdk(app: Application, testDevice: String?) {
        AdSdkInitializer.initSdk(app, testDevice)
    }

    /**
     * 设置当前插屏显示的Dialog
     */
    fun setInterstitialDialog(dialog: Dialog) {
            interstitialAd?.setDialog(dialog)
    }

    /**
     * 尝试显示插屏广告
     * @param activity 展示插屏广告的页面
     * @param checkTimeInterval 是否检查插屏展示时间间隔
     * @return null 未启用或未到展示间隔、true 展示成功、false 展示失败
     */
    fun showInterstitial(activity: Activity, checkTimeInterval: Boolean): Boolean? {
        if (EwConfigSDK.getConfig().getBooleanValue("ew_interstitial_switch", true)) {
            // With checkTimeInterval false, show5 returns true after handing the activity to
            // showDialog, without checking isReady.
            return interstitialAd?.show5(activity, checkTimeInterval)
        }
        return null
    }

    /**
     * 尝试显示视频广告
     */
    fun showVideo(activity: Activity) {
        // When the switch is off, the request is dropped silently, and callers get no result
        // either way.
        if (EwConfigSDK.getConfig().getBooleanValue("ew_video_switch", true)) {
            videoAd?.updateActivity(activity)
        }
    }
}
