/*
 * Names each rewarded-video placement with the id sent to analytics and an optional Adjust token.
 * It wraps the ad manager's availability check and show call with ad_btnshow and ad_call events.
 * showVideo only starts the video, while getReward counts the reward separately.
 */
package com.evnelia.app.cross.stitch.kotlin

import android.app.Activity
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.evnelia.app.cross.stitch.CrossStitchApp
import com.ixtafen.abstractadlib.AdManager
import com.ixtafen.event.EwEventSDK

enum class RewardVideo(private val location: String, private val adjust: String) {

    /**
     * These reuse the ids of POPUP_COINS, DAILY_BONUS and TURNTABLE but carry no Adjust token.
     */
    AUTO_CHECK_POPUP_COINS("PopupCoins", ""),
    AUTO_CHECK_DAILY_BONUS("CheckIn", ""),
    AUTO_CHECK_TURNTABLE("Turntable", ""),

    /** 弹窗金币 */
    POPUP_COINS("PopupCoins", ""),

    /** 每日奖励 */
    DAILY_BONUS("CheckIn", "o4hzxs"),

    /** 获取盾牌 */
    SHIELD("Shield", "n4ksxo"),

    /** 获取炸弹 */
    BOMB("Bomb", "n4ksxo"),

    /** 获取油漆桶 */
    BUCKET("Bucket","n4ksxo"),

    /** 转盘抽奖 */
    TURNTABLE("Turntable", "gacr03"),

    PROGRESS_REWARD("Progress_Reward", ""),

    /** 找回签到 */
    RECHECK_IN("RecheckIn", ""),
    /** 去水印 */
    REMOVE_WATERMARK("Remove_Watermark",""),
    ;

    /**
     * videoCount rises for every entry; an empty token only skips Adjust.
     */
    fun getReward() {
        CSEventHelper.videoCount.value++
        if (adjust.isNotEmpty()) Adjust.trackEvent(AdjustEvent(adjust))
    }


    fun hasVideo(): Boolean {
        // Comparing with true counts any result other than true as no video.
        val hasRv = AdManager.canShowVideo() == true

        if (location.isNotEmpty())
            EwEventSDK.getEventPlatform().logEvent(CrossStitchApp.instances, "ad_btnshow", mapOf("flags" to if (hasRv) "has_ad" else "no_ad", "ad_id" to location, "ad_type" to "video"))

        return hasRv
    }



    fun showVideo(activity: Activity): Boolean {
        val canShow= AdManager.canShowVideo() == true
        if(!canShow) EwEventSDK.getEventPlatform().logEvent(CrossStitchApp.instances, "ad_call", mapOf("flags" to "no_ad", "ad_id" to location, "ad_type" to "video"))
        else {
            // Sets ad_id as a default parameter so later events carry this placement.
            EwEventSDK.getEventPlatform().addDefaultEventParameters(CrossStitchApp.instances,"ad_id",location)
            EwEventSDK.getEventPlatform().logEvent(CrossStitchApp.instances, "ad_call", mapOf("flags" to "has_ad", "ad_id" to location, "ad_type" to "video"))
            Adjust.trackEvent(AdjustEvent("swxio8"))
            AdManager.showVideo(activity)
        }
        // True means the show call was made, not that the reward was earned.
        return canShow
    }
}
