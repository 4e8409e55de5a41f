/*
 * Base class for banner ads: subclasses supply load, show, hide and destroy, and call the
 * protected log helpers from their ad callbacks. show and hide track visibility, so a loaded
 * banner only logs ad_show while it is on screen. Errors trigger a delayed reload with growing
 * delays, and a successful show resets that count.
 */
package com.ixtafen.abstractadlib

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.util.TaskScheduler
import java.util.concurrent.TimeUnit

abstract class BannerAd(protected val activity: Activity,
                        protected val rootView: ViewGroup) {
    companion object {
        var bannerHeight = 150
    }

    private var adjustToken: String = activity.getString(R.string.adjust_banner)
    private var errorCount = 0

    /**
     * Set by the first logShow and never cleared, so the has_ad flag in ad_call means a banner has
     * loaded at some point.
     */
    private var hasAd = false
    private var isShowing = false

    protected abstract fun onHide()
    protected abstract fun onShow(gravity: Int)

    abstract fun destroy()
    abstract fun load()

    fun hide() {
        isShowing = false
        onHide()
    }

    fun show(gravity: Int = Gravity.BOTTOM) {
        if (EwConfigSDK.getConfig().getBooleanValue("ew_banner_switch", true)) {
            EwEventSDK.getEventLogger().logEvent(activity, "ad_call", mapOf("flags" to if(hasAd) "has_ad" else "no_ad", "ad_type" to "banner"))
            onShow(gravity)
            isShowing = true
        }
    }

    protected fun logClick(provider: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_click", mapOf("ad_type" to "banner", "ad_provider" to (provider ?: "unknown")))
    }

    protected fun logError(provider: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_error", mapOf("ad_type" to "banner", "ad_provider" to (provider ?: "unknown")))
        // With errorCount 1 the wait is 2 shl 1 = 4 seconds, with 2 it is 8, and from 6 on the
        // shift stays at 6, giving 128.
        errorCount++
        // Retry with exponential backoff, capped at 128 seconds
        TaskScheduler.runDelayed({ load() }, TimeUnit.SECONDS.toMillis((2 shl errorCount.coerceAtMost(6)).toLong()))
    }

    protected fun logShow(provider: String?) {
        hasAd = true
        errorCount = 0
        if (isShowing) {
            EwEventSDK.getEventLogger().logEvent(activity, "ad_show", mapOf("ad_type" to "banner", "ad_provider" to (provider ?: "unknown")))
        }
    }

    protected fun trackAdjust(provider: String?) {
        // An empty resource string turns off Adjust tracking for banners.
        if (adjustToken.isNotEmpty()) {
            val adjustEvent: AdjustEvent = AdjustEvent(adjustToken)
            Adjust.trackEvent(adjustEvent)
        }
    }
}
