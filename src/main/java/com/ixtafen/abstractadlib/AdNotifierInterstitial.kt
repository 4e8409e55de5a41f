/*
 * Provides the base for an interstitial ad: subclasses load and display it, and this class logs
 * analytics events, notifies load and close listeners, retries failed loads and enforces a minimum
 * interval between shows. Both notifier properties must be assigned before any load, show or close
 * callback runs, or the lateinit access throws. The interval timestamp lives in the companion, so
 * all instances share one cooldown. show and tryShow read the interval from remote config,
 * onAdShow and onAdClose restart it, and a close triggers the next load.
 */
package com.ixtafen.abstractadlib

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.notifier.ChangeNotifier
import com.ixtafen.util.Scheduler
import java.util.concurrent.TimeUnit

abstract class AdNotifierInterstitial(activity: Activity) {
    /**
     * Reassigned only in updateActivity, which then calls onActivityChanged so the subclass can
     * follow the new activity.
     */
    protected var activity: Activity = activity
        private set
    private val adjustToken: String = activity.getString(R.string.adjust_interstitial)
    /**
     * Per-instance start point for the request and fill timings.
     */
    private val createdTime = System.currentTimeMillis()
    private var failCount = 0
    lateinit var adLoadNotifier: ChangeNotifier<AdStateListener>
    lateinit var adCloseNotifier: ChangeNotifier<AdCloseListener>
    private var dialog: Dialog? = null
    private var dialogFactory: ((Context) -> Dialog)? = null

    init {
        AdAnalytics.instance.notifier.track(4L) {
            // this.activity names the property; inside init the bare name would mean the
            // constructor parameter, which holds the same object here.
            val iAmount = ((createdTime - AdAnalytics.instance.sessionStart) / 1000).toInt()
            EwEventSDK.getEventTracker().logEvent(this.activity, "ad_counting", mapOf(
                "target_key" to "ad_request",
                "ad_type" to "interstitial",
                "amount" to iAmount
            ))
            true
        }
    }

    abstract fun showAdView(activity: Activity)

    abstract fun onActivityChanged(activity: Activity)

    abstract fun init(activity: Activity)
    abstract fun load()
    abstract fun isAdReady(): Boolean

    protected fun trackClick(adProvider: String?) {
        EwEventSDK.getEventTracker().logEvent(activity, "ad_click", mapOf(
            "ad_type" to "interstitial",
            "ad_provider" to (adProvider ?: "unknown")
        ))
    }

    protected fun onAdClose(adProvider: String?) {
        EwEventSDK.getEventTracker().logEvent(activity, "ad_ok", mapOf(
            "ad_type" to "interstitial",
            "ad_provider" to (adProvider ?: "unknown")
        ))
        // Drops the ad_id default parameter so events after the close no longer carry it.
        EwEventSDK.getEventTracker().removeDefaultEventParameters(activity, "ad_id")
        // Restarting the cooldown at close makes the interval count from when the ad was closed,
        // not from when it appeared.
        lastShownTime = System.currentTimeMillis()
        adCloseNotifier.notifyListeners {
            onAdClose(false, false, true, "interstitial")
        }
        // Starts loading the next ad right after the close so one may be ready for the next show.
        load()
    }

    protected fun trackError(adProvider: String?) {
        EwEventSDK.getEventTracker().logEvent(activity, "ad_error", mapOf(
            "ad_type" to "interstitial",
            "ad_provider" to (adProvider ?: "unknown")
        ))
    }

    protected fun onAdLoadFailed() {
        adLoadNotifier.notifyListeners {
            onAdLoadFail(
                false,
                true,
                "interstitial"
            )
        }
        // Incremented before the delay is computed: the first failure retries after 4 s, the
        // second after 8 s, the sixth and later after 128 s.
        failCount++
        // Retry with exponential backoff, capped at 128 seconds
        Scheduler.postDelayed(
            { load() },
            TimeUnit.SECONDS.toMillis(2L shl failCount.coerceAtMost(6))
        )
    }

    protected fun onAdLoaded() {
        AdAnalytics.instance.notifier.track(8L) {
            val iAmount = ((System.currentTimeMillis() - createdTime) / 1000).toInt()
            EwEventSDK.getEventTracker().logEvent(activity, "ad_counting", mapOf(
                "target_key" to "ad_fill",
                "ad_type" to "interstitial",
                "amount" to iAmount
            ))
            true
        }
        adLoadNotifier.notifyListeners {
            onAdLoadSuccess(
                false,
                true,
                "interstitial"
            )
        }
        // Reset on fill so the next run of failures starts again at the shortest delay.
        failCount = 0
    }

    protected fun trackRevenue(adProvider: String, revenue: Double, adCurrency: String) {
        EwEventSDK.getEventTracker().logEvent(activity, "ad_revenue", mapOf(
            "ad_type" to "interstitial",
            "ad_provider" to adProvider,
            "revenue" to revenue,
            "ad_currency" to adCurrency
        ))
    }

    protected fun onAdShow(adProvider: String?) {
        lastShownTime = System.currentTimeMillis()
        EwEventSDK.getEventTracker().logEvent(activity, "ad_show", mapOf(
            "ad_type" to "interstitial",
            "ad_provider" to (adProvider ?: "unknown")
        ))
        adLoadNotifier.notifyListeners {
            onAdShow(
                false,
                true,
                "interstitial"
            )
        }
        if (adjustToken.isNotEmpty()) {
            Adjust.trackEvent(AdjustEvent(adjustToken))
        }
    }

    fun updateActivity(activity: Activity) {
        this.activity = activity
        onActivityChanged(activity)
    }

    fun dismissDialog() {
        // The reference is cleared only when the dialog was showing; a failing dismiss is
        // swallowed and the reference is still cleared.
        dialog?.also {
            if (it.isShowing) {
                try {
                    it.dismiss()
                } catch (e: Exception) {
                }
                this.dialog = null
            }
        }
    }

    fun setDialog(dialog: Dialog?) {
        this.dialog = dialog
    }

    // null while the configured interval (or a negative one) blocks showing
    fun tryShow(check: Boolean): Boolean? {
        // Without the check only readiness is reported. Example: with a limit of 30 and the last
        // show 20 s ago, 20000 <= 30000 gives null; at 31 s ago it falls through to isAdReady.
        if (check) {
            val limitedSec = EwConfigSDK.getConfig().getIntValue("ew_interstitial_time_limited", 30)
            if (limitedSec < 0 || System.currentTimeMillis() - lastShownTime <= limitedSec * 1000) {
                return null
            }
        }
        return isAdReady()
    }

    fun show(activity: Activity, check: Boolean): Boolean? {
        // An unchecked show goes straight to showAdView without testing isAdReady or stamping the
        // cooldown here.
        return if (!check) {
            showAdView(activity)
            true
        } else {
            val limitedSec = EwConfigSDK.getConfig().getIntValue("ew_interstitial_time_limited", 30)
            // Returns null when the cooldown blocks, false when it passes but no ad is ready, and
            // true once a show has started.
            if (limitedSec < 0 || System.currentTimeMillis() - lastShownTime <= limitedSec * 1000) null
            else if (isAdReady()) {
                // Stamped before the dialog delay, so another checked call during the 3 s wait is
                // held back for the configured interval.
                lastShownTime = System.currentTimeMillis()
                // When a factory is set, its dialog stays up 3 s before the ad is shown, is then
                // handed over as the current dialog, and dismissDialog closes it at 6 s.
                val dialog = dialogFactory?.invoke(activity)
                if (dialog != null) {
                    dialog.show()
                    Scheduler.postDelayed({
                        showAdView(activity)
                        this.dialog = dialog
                    }, 3000)
                    Scheduler.postDelayed({
                        dismissDialog()
                    }, 6000)
                } else {
                    showAdView(activity)
                }
                true
            }
            else false
        }
    }

    companion object {
        /**
         * Shared by all instances; starting at zero means the first checked show is not held back
         * by a non-negative interval.
         */
        private var lastShownTime = 0L
    }
}
