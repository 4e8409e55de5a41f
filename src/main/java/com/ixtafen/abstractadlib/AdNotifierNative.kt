/*
 * Abstract base for a native ad. Subclasses implement loading, hasAd and showAd, and call the
 * protected hooks (onLoadSuccess, onLoadFailed, logShow, logClick, reportRevenue) when their ad
 * source reports an outcome. The hooks log analytics events, send an Adjust event on show, and
 * push callbacks to the listeners ChangeNotifier with the arguments (false, false, "native"). A
 * failed load schedules another loadAd after a growing delay, and a success resets that delay.
 * isAdReady combines a remote config switch with hasAd.
 */
package com.ixtafen.abstractadlib

import android.app.Activity
import android.view.ViewGroup
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.notifier.ChangeNotifier
import com.ixtafen.util.HandlerUtil
import java.util.concurrent.TimeUnit

abstract class BaseNativeAd(
    protected val activity: Activity,
    val placement: Int,
    protected val width: Int,
    protected val height: Int,
) {

    private var adShowToken: String

    init {
        // The token comes from a string resource, and logShow sends an Adjust event only when the
        // token is non-empty.
        adShowToken = activity.getString(R.string.adjust_native)
    }

    private var loadFailCount = 0
    /**
     * Captured once at construction. It is used for the request-time report below and for the fill
     * latency in onLoadSuccess.
     */
    private val startTimeMillis = System.currentTimeMillis()

    init {
        // Reports how long after app start the native ad was requested
        AdAnalytics.tracker.dispatcher.addEvent(64L) {
            // Integer division truncates to whole seconds, so 2500 ms becomes 2.
            val amount = ((startTimeMillis - AdAnalytics.tracker.appStartTime) / 1000).toInt()
            EwEventSDK.getEventLogger().logEvent(activity, "ad_counting",
                mapOf("target_key" to "ad_request", "ad_type" to "native", "amount" to amount))
            return@addEvent true
        }
    }

    abstract fun loadAd()

    val isAdReady: Boolean get() {
        // The && short-circuits, so hasAd is not called while the config switch is off.
        return EwConfigSDK.getConfig().getBooleanValue("ew_native_switch", true)
                && hasAd()
    }

    protected abstract fun hasAd(): Boolean

    /**
     * ad_call is logged and showAd is called whether or not hasAd is true. hasAd only picks the
     * flag value here.
     */
    fun show(container: ViewGroup, layoutParams: ViewGroup.LayoutParams) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_call",
            mapOf("ad_type" to "native", "flags" to if (hasAd()) "has_ad" else "no_ad"))
        showAd(container, layoutParams)
    }

    protected abstract fun showAd(container: ViewGroup, layoutParams: ViewGroup.LayoutParams)

    protected fun logClick(advName: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_click",
            mapOf("ad_type" to "native", "ad_provider" to (advName ?: "unknown")))
    }

    protected fun onLoadFailed() {
        // Counts consecutive failures, and only onLoadSuccess resets it. The delay is 2 shl min(step,
        // 6) seconds: 4 s after the first failure, 8 s after the second, and 128 s from the sixth
        // failure on.
        val step = ++loadFailCount
        // Exponential backoff before the next load attempt
        val delay = TimeUnit.SECONDS.toMillis((2 shl step.coerceAtMost(6)).toLong())
        // Each failure posts exactly one retry. Listeners are told about the failure at once,
        // before the retry runs.
        HandlerUtil.postDelayed({ loadAd() }, delay)
        listeners.notifyListeners {
            onAdLoadFail(false, false, "native")
        }
    }

    protected fun onLoadSuccess() {
        AdAnalytics.tracker.dispatcher.addEvent(128L) {
            // Measured from construction rather than from the last loadAd call, so backoff waits
            // are included. After two failures, the 4 s and 8 s waits are part of the amount.
            val amount = ((System.currentTimeMillis() - startTimeMillis) / 1000).toInt()
            EwEventSDK.getEventLogger().logEvent(activity, "ad_counting",
                mapOf("target_key" to "ad_fill", "ad_type" to "native", "amount" to amount))
            return@addEvent true
        }
        // Clearing the counter makes the next failure streak start again at 4 s.
        loadFailCount = 0
        listeners.notifyListeners {
            onAdLoadSuccess(false, false, "native")
        }
    }

    protected fun reportRevenue(adProvider: String, revenue: Double, adCurrency: String) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_revenue", mapOf("ad_type" to "native",
            "ad_provider" to adProvider, "revenue" to revenue, "ad_currency" to adCurrency))
    }

    protected fun logShow(advName: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_show",
            mapOf("ad_type" to "native", "ad_provider" to (advName ?: "unknown")))
        if(adShowToken.isNotEmpty()) {
            Adjust.trackEvent(AdjustEvent(adShowToken))
        }
        listeners.notifyListeners {
            onAdShow(false, false, "native")
        }
    }

    val listeners = ChangeNotifier<AdEventCallback>()

    companion object
}
