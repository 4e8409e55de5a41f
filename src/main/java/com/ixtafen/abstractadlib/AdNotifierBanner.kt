/*
 * Provides the shared base for a banner ad: subclasses load and draw it, and this class logs
 * request, fill, show, click, error and revenue events. Subclasses implement load, renderBanner,
 * onDismiss and release, and call the protected track and onAdLoaded hooks from their ad
 * callbacks. A failure reported through trackError schedules load again with a growing delay, and
 * onAdLoaded resets that delay. showBanner only draws when a remote config switch allows it.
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
import com.ixtafen.util.Scheduler
import java.util.concurrent.TimeUnit

abstract class AdNotifierBanner(
    protected val activity: Activity,
    protected val rootView: ViewGroup
) {
    private var visible = false
    private var adLoaded = false
    /**
     * Read once from resources; when it is empty, trackShow sends no Adjust event.
     */
    private val adjustToken: String = activity.getString(R.string.adjust_banner)
    /**
     * Consecutive load failures since the last fill, used to grow the retry delay.
     */
    private var failCount = 0

    init {
        AdAnalytics.instance.notifier.track(1L) {
            // Seconds from the session start to when this class was first loaded, by integer
            // division, so 2500 ms reports 2.
            val bAmount = ((startTime - AdAnalytics.instance.sessionStart) / 1000).toInt()
            EwEventSDK.getEventTracker().logEvent(activity, "ad_counting", mapOf(
                "target_key" to "ad_request",
                "ad_type" to "banner",
                "amount" to bAmount
            ))
            true
        }
    }

    protected abstract fun renderBanner(position: Int)

    protected abstract fun onDismiss()
    abstract fun load()

    abstract fun release()
    protected fun trackClick(adProvider: String?) {
        EwEventSDK.getEventTracker().logEvent(activity, "ad_click", mapOf(
            "ad_type" to "banner",
            "ad_provider" to (adProvider ?: "unknown")
        ))
    }

    protected fun trackError(adProvider: String?) {
        EwEventSDK.getEventTracker().logEvent(activity, "ad_error", mapOf(
            "ad_type" to "banner",
            "ad_provider" to (adProvider ?: "unknown")
        ))
        // Counted before the delay is computed, so the first failure waits 4 s (2 shl 1), the
        // second 8 s, and the sixth and later 128 s.
        failCount++
        // Retry with exponential backoff, capped at 128 seconds
        Scheduler.postDelayed(
            { load() },
            TimeUnit.SECONDS.toMillis(2L shl failCount.coerceAtMost(6))
        )
    }

    protected fun onAdLoaded(adProvider: String?) {
        AdAnalytics.instance.notifier.track(2L) {
            // Measured from the shared class-load time rather than this instance's creation, so
            // every banner instance reports against the same start.
            val bAmount = ((System.currentTimeMillis() - startTime) / 1000).toInt()
            EwEventSDK.getEventTracker().logEvent(activity, "ad_counting", mapOf(
                "target_key" to "ad_fill",
                "ad_type" to "banner",
                "amount" to bAmount
            ))
            true
        }
        adLoaded = true
        failCount = 0
    }

    protected fun trackRevenue(adProvider: String, revenue: Double, adCurrency: String) {
        EwEventSDK.getEventTracker().logEvent(activity, "ad_revenue", mapOf(
            "ad_type" to "banner",
            "ad_provider" to adProvider,
            "revenue" to revenue,
            "ad_currency" to adCurrency
        ))
    }

    protected fun trackShow(adProvider: String?) {
        if (adjustToken.isNotEmpty()) {
            Adjust.trackEvent(AdjustEvent(adjustToken))
        }
        EwEventSDK.getEventTracker().logEvent(activity, "ad_show", mapOf(
            "ad_type" to "banner",
            "ad_provider" to (adProvider ?: "unknown")
        ))
    }

    fun showBanner(position: Int = Gravity.BOTTOM) {
        // The switch defaults to true, so the banner is drawn when the key is absent from config.
        if (EwConfigSDK.getConfig().getBooleanValue("ew_banner_switch", true)) {
            EwEventSDK.getEventTracker().logEvent(activity, "ad_call", mapOf(
                "flags" to if (adLoaded) "has_ad" else "no_ad",
                "ad_type" to "banner"
            ))
            renderBanner(position)
            visible = true
        }
    }

    fun dismiss() {
        visible = false
        onDismiss()
    }

    companion object {
        /**
         * Set once when the companion is initialised and shared by every banner instance.
         */
        private val startTime = System.currentTimeMillis()
        var loadDelay = 150
    }
}
