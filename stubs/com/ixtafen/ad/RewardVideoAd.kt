// Publisher helper (ad library): the rewarded video ad, on the AnyThink stand-in.
package com.ixtafen.ad

import android.app.Activity
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.abstractadlib.VideoAd
import com.ixtafen.proxy.builder.ATRewardVideoListenerProxyBuilder

/**
 * AnyThink rewarded video. Its events reach VideoAd, which tells the AdManager notifiers; the
 * reward is granted when the ad closes after onReward.
 */
class RewardVideoAd(activity: Activity) : VideoAd(activity), ATRewardVideoListener {
    private val listener = ATRewardVideoListenerProxyBuilder(this)
        .withAdjustLtvToken(activity.getString(R.string.adjust_ad_ltv)).withContext(activity).build()
    private var rewardVideoAd = ATRewardVideoAd(activity, activity.getString(R.string.top_on_video_id))

    init {
        loadAd(activity)
    }

    override fun loadAd(activity: Activity) {
        rewardVideoAd.setAdListener(listener)
        rewardVideoAd.load()
    }

    override fun isReady(): Boolean = rewardVideoAd.isAdReady

    override fun showAd(activity: Activity) {
        rewardVideoAd.show(activity)
    }

    override fun reset() {
        rewardVideoAd.load()
    }

    override fun reloadAd(activity: Activity) {
        // A new activity gets a new ad object, as the interstitial does.
        rewardVideoAd = ATRewardVideoAd(activity, activity.getString(R.string.top_on_video_id))
        loadAd(activity)
    }

    override fun release(activity: Activity) {
        // The ad stops calling back until reloadAd binds a new activity.
        rewardVideoAd.setAdListener(null)
    }

    override fun onRewardedVideoAdLoaded() {
        onAdLoaded()
    }

    override fun onRewardedVideoAdFailed(error: AdError?) {
        onAdLoadFailed()
    }

    override fun onRewardedVideoAdPlayStart(info: ATAdInfo?) {
        onAdShow(AdNetworkMapper.mapNetwork(info?.networkFirmId))
    }

    override fun onRewardedVideoAdPlayEnd(info: ATAdInfo?) {
    }

    override fun onRewardedVideoAdPlayFailed(error: AdError?, info: ATAdInfo?) {
        onAdError(AdNetworkMapper.mapNetwork(info?.networkFirmId))
    }

    override fun onRewardedVideoAdClosed(info: ATAdInfo?) {
        onAdClose(AdNetworkMapper.mapNetwork(info?.networkFirmId))
    }

    override fun onRewardedVideoAdPlayClicked(info: ATAdInfo?) {
        reportClick(AdNetworkMapper.mapNetwork(info?.networkFirmId))
    }

    override fun onReward(info: ATAdInfo?) {
        onReward()
    }
}
