/*
 * Abstract base for a video ad. Subclasses implement load, show, readiness, reset, reload and
 * release, and call the protected hooks when their ad source reports an event. The hooks log
 * analytics events, send Adjust events for show, reward, close and error when each token is
 * non-empty, and notify two notifiers: adLoadNotifier for load and show, and adCloseNotifier for
 * close. Both notifiers are lateinit and must be assigned before any hook that uses them runs. The
 * rewarded flag, set by onReward between onAdShow and onAdClose, decides whether a close is
 * reported as ad_ok or ad_cancel.
 */
package com.ixtafen.abstractadlib

import android.app.Activity
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.event.EwEventSDK
import com.ixtafen.notifier.ListenerNotifier
import com.ixtafen.util.HandlerUtil
import java.util.concurrent.TimeUnit

abstract class VideoAd(
    activity: Activity,
) {

    /**
     * The setter is private, so only updateActivity can replace the activity. Later log calls use
     * whichever activity is current.
     */
    protected var activity: Activity = activity
        private set
    private var showToken: String = ""
    private var errorToken: String = ""
    private var closeToken: String = ""
    private var rewardToken: String = ""

    private val startTimeMillis = System.currentTimeMillis()

    init {
        showToken = activity.getString(R.string.adjust_video_show)
        errorToken = activity.getString(R.string.adjust_video_error)
        closeToken = activity.getString(R.string.adjust_video_close)
        rewardToken = activity.getString(R.string.adjust_video_reward)
        // Reports how long after app start the video ad was requested
        AdAnalytics.tracker.dispatcher.addEvent(16L) {
            val amount = ((startTimeMillis - AdAnalytics.tracker.appStartTime) / 1000).toInt()
            // this.activity reads the property when the lambda runs, not the constructor
            // parameter. An activity swapped in by updateActivity is therefore used.
            EwEventSDK.getEventLogger().logEvent(this.activity, "ad_counting", mapOf("target_key" to "ad_request",
                "ad_type" to "video", "amount" to amount))
            return@addEvent true
        }
    }

    abstract fun loadAd(activity: Activity)

    /**
     * 是否有广告
     */
    abstract fun isReady(): Boolean

    abstract fun showAd(activity: Activity)

    protected fun reportClick(advName: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_click",
            mapOf("ad_type" to "video", "ad_provider" to (advName ?: "unknown")))
    }

    abstract fun reset()

    abstract fun reloadAd(activity: Activity)

    abstract fun release(activity: Activity)

    /**
     * Replacing the activity immediately triggers showAd on the new one.
     */
    fun updateActivity(activity: Activity) {
        this.activity = activity
        showAd(activity)
    }

    private var loadRetryCount = 0

    lateinit var adLoadNotifier: ListenerNotifier<AdEventCallback>
    lateinit var adCloseNotifier: ListenerNotifier<AdShowListener>

    private var rewarded = false

    protected fun onAdClose(advName: String?) {
        // The flag is copied before notifying, because it is cleared further down this method.
        val reward = rewarded
        adCloseNotifier.notifyListeners {
            onAdClose(reward, true, false, "video")
        }
        EwEventSDK.getEventLogger().logEvent(activity, if(reward) "ad_ok" else "ad_cancel",
            mapOf("ad_type" to "video", "ad_provider" to (advName ?: "unknown")))
        // Called on every close, whether or not the user was rewarded.
        EwEventSDK.getEventLogger().removeDefaultEventParameters(activity, "ad_id")
        rewarded = false
        // reset runs after the listeners and the log have seen the close.
        reset()
        if (closeToken.isNotEmpty()) {
            Adjust.trackEvent(AdjustEvent(closeToken))
        }
    }

    protected fun onAdLoadFailed() {
        adLoadNotifier.notifyListeners {
            onAdLoadFail(true, false, "video")
        }
        // The delay is 4 shl min(step, 4) seconds: 8 s, 16 s and 32 s for the first three
        // failures, then 64 s from the fourth on.
        val step = ++loadRetryCount
        // Exponential backoff before the next load attempt
        val delay = TimeUnit.SECONDS.toMillis((4 shl step.coerceAtMost(4)).toLong())
        // After the delay this calls reset, not loadAd.
        HandlerUtil.postDelayed({ reset() }, delay)
    }

    protected fun onAdLoaded() {
        AdAnalytics.tracker.dispatcher.addEvent(32L) {
            // Counted from construction, so the time includes any retry waits.
            val amount = ((System.currentTimeMillis() - startTimeMillis) / 1000).toInt()
            EwEventSDK.getEventLogger().logEvent(activity, "ad_counting", mapOf("target_key" to "ad_fill",
                "ad_type" to "video", "amount" to amount))
            return@addEvent true
        }
        adLoadNotifier.notifyListeners {
            onAdLoadSuccess(true, false, "video")
        }
        // The retry counter is cleared only after the listeners are notified.
        loadRetryCount = 0
    }

    protected fun reportRevenue(adProvider: String, revenue: Double, adCurrency: String) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_revenue", mapOf("ad_type" to "video",
            "ad_provider" to adProvider, "revenue" to revenue, "ad_currency" to adCurrency))
    }

    protected fun onReward() {
        // Only sets the flag. The close report reads it, and the next onAdShow clears it.
        rewarded = true
        if (rewardToken.isNotEmpty()) {
            Adjust.trackEvent(AdjustEvent(rewardToken))
        }
    }

    protected fun onAdShow(advName: String?) {
        // Cleared at the start of each show, so a reward from an earlier show cannot mark this one
        // as ad_ok.
        rewarded = false
        adLoadNotifier.notifyListeners {
            onAdShow(true, false, "video")
        }
        EwEventSDK.getEventLogger().logEvent(activity, "ad_show",
            mapOf("ad_type" to "video", "ad_provider" to (advName ?: "unknown")))
        if (showToken.isNotEmpty()) {
            Adjust.trackEvent(AdjustEvent(showToken))
        }
    }

    protected fun onAdError(advName: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_error",
            mapOf("ad_type" to "video", "ad_provider" to (advName ?: "unknown")))
        // No notifier is called on error, and rewarded is left as it is.
        reset()
        if (errorToken.isNotEmpty()) {
            Adjust.trackEvent(AdjustEvent(errorToken))
        }
    }
}
