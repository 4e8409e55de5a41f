/*
 * Base class for interstitial ads: subclasses implement loading and display, and report SDK
 * callbacks through onLoadSuccess, onLoadFailed and the protected log helpers. Spacing between ads
 * rests on lastShownTime, which canShow and show5 compare against the configured
 * ew_interstitial_time_limited seconds, and which is stamped both when an ad shows and when it
 * closes. Load failures schedule reload with growing delays, and closing an ad starts a reload.
 * The notifiers are lateinit and must be assigned before any load callback fires.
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
import com.ixtafen.notifier.ListenerNotifier
import com.ixtafen.util.TaskScheduler
import java.util.concurrent.TimeUnit

abstract class InterstitialAd(activity: Activity) {
    lateinit var adLoadNotifier : ListenerNotifier<AdEventCallback>
    lateinit var adCloseNotifier : ListenerNotifier<AdShowListener>

    private var adjustToken: String = activity.getString(R.string.adjust_interstitial)

    /**
     * Replaced by setActivity, and the log helpers always report against the current value.
     */
    protected var activity : Activity = activity
        private set

    private var retryCount : Int = 0

    private var dialog: Dialog? = null
    private var dialogCallback: ((Context) -> Dialog)? = null

    abstract fun isReady(): Boolean
    abstract fun load(activity : Activity)
    abstract fun reload()

    abstract fun showDialog(activity: Activity)

    abstract fun onResume(activity: Activity)

    fun setActivity(activity : Activity) {
        this.activity = activity
        load(activity)
    }

    fun setDialog(dialog : Dialog?){
        this.dialog = dialog
    }

    fun dismissDialog() {
        val dialog = this.dialog
        // The reference is cleared only if the dialog was showing, and an exception from dismiss
        // is swallowed so this method does not throw.
        if (dialog != null && dialog.isShowing) {
            try {
                dialog.dismiss()
            } catch (ex : Exception) {
            }
            this.dialog = null
        }
    }

    companion object {
        /**
         * Kept in the companion, so the spacing applies across all instances, not per ad object.
         */
        private var lastShownTime = 0L
    }

    fun canShow(checkTimeInterval: Boolean) : Boolean? {
        return if (checkTimeInterval) {
            val value = EwConfigSDK.getConfig().getIntValue("ew_interstitial_time_limited", 30)
            // A negative limit blocks showing entirely. With a limit of 30 and an ad shown 20 s
            // ago, 20000 <= 30000 gives null; at 31 s ago it falls through to isReady.
            if (value < 0 || System.currentTimeMillis() - lastShownTime <= value * 1000) {
                null
            } else {
                isReady()
            }
        } else {
            isReady()
        }
    }

    fun show5(activity: Activity, checkTimeInterval: Boolean) : Boolean? {
        return if (!checkTimeInterval) {
            showDialog(activity)
            true
        } else {
            val value = EwConfigSDK.getConfig().getIntValue("ew_interstitial_time_limited", 30)
            if (value >= 0 && System.currentTimeMillis() - lastShownTime > value * 1000) {
                if (isReady()) {
                    lastShownTime = System.currentTimeMillis()
                    // When the callback yields a dialog, the dialog is shown for 3 s before
                    // showDialog runs, is kept as this.dialog, and is dismissed 3 s after that.
                    val dialog = dialogCallback?.invoke(activity)
                    if (dialog != null) {
                        dialog.show()
                        TaskScheduler.runDelayed({
                            showDialog(activity)
                            this.dialog = dialog
                        }, 3000)
                        TaskScheduler.runDelayed({ dismissDialog() }, 3000 + 3000)
                    } else {
                            showDialog(activity)
                    }
                    true
                } else {
                    false
                }
            } else {
                null
            }
        }
    }

    fun onLoadSuccess() {
        adLoadNotifier.notifyListeners { onAdLoadSuccess(false,true,"interstitial") }
        retryCount = 0
    }

    fun onLoadFailed() {
        adLoadNotifier.notifyListeners { onAdLoadFail(false,true,"interstitial") }
        // The first failure waits 4 s, then 8 and 16, up to 128 s from the sixth failure on;
        // onLoadSuccess resets the count.
        retryCount++
        // Retry with exponential backoff, capped at 128 seconds
        TaskScheduler.runDelayed({ reload() }, TimeUnit.SECONDS.toMillis((2 shl retryCount.coerceAtMost(6)).toLong()))
    }

    protected fun logClick(provider: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_click", mapOf("ad_type" to "interstitial", "ad_provider" to (provider ?: "unknown")))
    }

    protected fun logError(provider: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_error", mapOf("ad_type" to "interstitial", "ad_provider" to (provider ?: "unknown")))
    }

    protected fun logOk(provider: String?) {
        EwEventSDK.getEventLogger().logEvent(activity, "ad_ok", mapOf("ad_type" to "interstitial", "ad_provider" to (provider ?: "unknown")))
        EwEventSDK.getEventLogger().removeDefaultEventParameters(activity, "ad_id")
        // Because the time is stamped at close as well as at show, the interval counts from
        // whichever of the two happened last.
        lastShownTime = System.currentTimeMillis()
        adCloseNotifier.notifyListeners {
            onAdClose(false,false,true,"interstitial")
        }
        // Starts loading the next ad as soon as this one closes.
        reload()
    }

    protected fun logShow(provider: String?) {
        lastShownTime = System.currentTimeMillis()
        EwEventSDK.getEventLogger().logEvent(activity, "ad_show", mapOf("ad_type" to "interstitial", "ad_provider" to (provider ?: "unknown")))
        adLoadNotifier.notifyListeners {
            onAdShow(false,true,"interstitial")
        }

        if (adjustToken.isNotEmpty()) {
            val adjustEvent = AdjustEvent(adjustToken)
            Adjust.trackEvent(adjustEvent)
        }
    }
}
