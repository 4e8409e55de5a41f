package com.ixtafen.abstractadlib

import android.app.Activity
import android.view.ViewGroup
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK

abstract class BaseSplashAd(
    protected val activity: Activity,
    protected val container: ViewGroup,
    private var autoJump: Boolean,
    private val jumpCallback: () -> Unit,
) {

    private var adShowToken: String = ""
    private val startTimeMillis = System.currentTimeMillis()

    init {
        adShowToken = activity.getString(R.string.adjust_splash)

        // Reports how long after app start the splash ad was requested
        AdAnalytics.tracker.dispatcher.addEvent(256L) {
            // Whole seconds, truncated, from app start to construction.
            val amount = ((startTimeMillis - AdAnalytics.tracker.appStartTime) / 1000).toInt()
            EwEventSDK.getEventLogger().logEvent(activity, "ad_counting", mapOf("target_key" to "ad_request",
                "ad_type" to "splash", "amount" to amount))
            return@addEvent true
        }
    }

    private var adLoaded = false
    private var adCompleted = false

    fun show() {
        // Marks the caller as ready to leave. From now on a later onAdLoaded shows the ad at once
        // and a later completion jumps.
        autoJump = true
        if (adLoaded && EwConfigSDK.getConfig().getBooleanValue("ew_splash_switch", true)) {
            EwEventSDK.getEventLogger().logEvent(activity, "ad_call", mapOf("ad_type" to "splash", "flag" to "has_ad"))
            showAd()
        } else {
            EwEventSDK.getEventLogger().logEvent(activity, "ad_call", mapOf("ad_type" to "splash", "flag" to "no_ad"))
            // With no showable ad, jump now if the ad already completed or is loaded but switched off.
            // Otherwise wait for a load or completion callback.
            if(adCompleted || adLoaded) jump()
        }
    }

    abstract fun showAd()

    private var jumped = false
    protected fun jump() {
        // jumpCallback runs at most once, even when onDismissed, onAdFailed and show all try to
        // jump.
        if(jumped) return
        jumped = true
        jumpCallback()
    }

    protected fun logClick(advName: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_click",
            mapOf("ad_type" to "splash", "ad_provider" to (advName ?: "unknown")))
    }

    protected fun onDismissed(advName: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_ok",
            mapOf("ad_type" to "splash", "ad_provider" to (advName ?: "unknown")))
        // Recorded so that a show call arriving after completion jumps immediately.
        adCompleted = true
        if(autoJump) jump()
    }

    protected fun onAdFailed() {
        adCompleted = true
        if(autoJump) jump()
    }

    protected fun onAdReady() {
        AdAnalytics.tracker.dispatcher.addEvent(512L) {
            val amount = ((System.currentTimeMillis() - startTimeMillis) / 1000).toInt()
            EwEventSDK.getEventLogger().logEvent(activity, "ad_counting", mapOf("target_key" to "ad_fill",
                "ad_type" to "splash", "amount" to amount))
            return@addEvent true
        }
        adLoaded = true
        // While autoJump is false, the loaded ad is held through adLoaded until show shows it.
        if(autoJump) {
            EwEventSDK.getEventLogger().logEvent(activity, "ad_call", mapOf("ad_type" to "splash", "flag" to "has_ad"))
            showAd()
        }
    }

    protected fun reportRevenue(adProvider: String, revenue: Double, adCurrency: String) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_revenue", mapOf("ad_type" to "splash",
            "ad_provider" to adProvider, "revenue" to revenue, "ad_currency" to adCurrency))
    }

    protected fun logShow(advName: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_show",
            mapOf("ad_type" to "splash", "ad_provider" to (advName ?: "unknown")))
        if(adShowToken.isNotEmpty()) {
            Adjust.trackEvent(AdjustEvent(adShowToken))
        }
    }
}
