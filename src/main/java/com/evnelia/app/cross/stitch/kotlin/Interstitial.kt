/*
 * Interstitial ad placements, each carrying the location string reported as ad_id.
 * showInterstitial asks AdManager to show an ad; on success it bumps
 * CSEventHelper.interstitialCount and sets ad_id as a default event parameter. In every case it
 * logs an ad_call event marked has_ad or no_ad.
 */
package com.evnelia.app.cross.stitch.kotlin

import android.app.Activity
import com.evnelia.app.cross.stitch.CrossStitchApp
import com.ixtafen.abstractadlib.AdManager
import com.ixtafen.event.EwEventSDK

enum class Interstitial(private val location: String) {

    AUTO_CHECK_AD("AutoCheckAd"),

    DAILY_BONUS("CheckIn"),

    GAME_WAIT("GameWait"),

    PAGE_SWITCH("PageSwitch"),
    ;

    /**
     * Comparing with true makes any non-true result, null included, count as no ad.
     */
    fun hasInterstitial(force: Boolean) = AdManager.canShowInterstitial(force) == true

    fun showInterstitial(activity: Activity, force: Boolean): Boolean {
        val result = AdManager.showInterstitial(activity, force) == true
        if (result) {
            val interstitialCount = CSEventHelper.interstitialCount
            interstitialCount.value = interstitialCount.value + 1
            if(location.isNotEmpty()){
                EwEventSDK.getDefaultParamsPlatform().addDefaultEventParameters(CrossStitchApp.instances, "ad_id", location)
            }
        }
        EwEventSDK.getLogEventPlatform().logEvent(CrossStitchApp.instances, "ad_call",
            mapOf(
                "flags" to if (result) "has_ad" else "no_ad",
                "ad_type" to "interstitial",
                "ad_id" to location
            )
        )
        return result
    }
}
