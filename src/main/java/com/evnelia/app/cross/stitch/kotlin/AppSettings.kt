/*
 * Holds the app's settings as one singleton object, each built from the application instance
 * `CrossStitchApp.instances`, a storage key and a default value. Some entries also get a lambda
 * that reads the remote-config flag of the same name. Properties with custom getters read
 * `EwConfigSDK` or `EwPolicySDK` again on every access instead of caching the value. `density` is
 * the only value computed lazily and cached.
 */
package com.evnelia.app.cross.stitch.kotlin

import android.annotation.SuppressLint
import com.evnelia.app.cross.stitch.CrossStitchApp
import com.evnelia.app.cross.stitch.util.ViewUtil
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.shared_preferences.e
import com.ixtafen.sp_state_notifier.a
import com.ixtafen.sp_state_notifier.b
import com.ixtafen.util.DateUtils
import com.ixtafen.util.DebugConfig

/**
 * Lint's static-context warning is suppressed because every setting here is created with the
 * application instance.
 */
@SuppressLint("StaticFieldLeak")
object AppSettings {
    var density = 0f
        get() {
            // Zero marks "not yet computed", so a computed result of 0 would be recomputed on
            // every access.
            if (field == 0f) {
                // Tablets get a 1.5× scale, so a display density of 2.0 yields 3.0; phones use the
                // raw display density.
                field = if (ViewUtil.isTablet(CrossStitchApp.instances)) {
                    CrossStitchApp.instances.resources.displayMetrics.density * 1.5f
                } else {
                    CrossStitchApp.instances.resources.displayMetrics.density
                }
            }
            return field
        }
        private set

    val firstDate = e(CrossStitchApp.instances, "first_date", 0)
    private val autoDailyBonus = e(CrossStitchApp.instances, "auto_daily_bonus", 1)
    val lastOpenDate = e(CrossStitchApp.instances, "last_open_date", 0)
    val letterNumber = b(CrossStitchApp.instances, "letterNumber", true)
    /**
     * The lambda reads the remote boolean "smartMode", with true as the fallback.
     */
    val smartMode = e(CrossStitchApp.instances, "smartMode", true) {
        EwConfigSDK.i().getBooleanValue("smartMode", true)
    }
    /**
     * Same pattern as `smartMode`, but it reads the remote boolean "lockSmartMode".
     */
    val lockSmartMode = e(CrossStitchApp.instances, "lockSmartMode", true) {
        EwConfigSDK.i().getBooleanValue("lockSmartMode", true)
    }
    val lensSwitch = e(CrossStitchApp.instances, "lensSwitch", true)
    val vibrateSwitch = e(CrossStitchApp.instances, "vibrateSwitch", false)
    val stitchMode = e(CrossStitchApp.instances,  "stitchMode", true)
    val showThumbnail = e(CrossStitchApp.instances,  "showThumbnail", true)
    val singlePointMode = e(CrossStitchApp.instances, "singlePointMode", true)
    var tutorialNumber = e(CrossStitchApp.instances,  "tutorialNumber", 2)
        private set
    val freeOrderRandom = e(CrossStitchApp.instances, "freeOrderRandom", -1L)
    /**
     * The default is a JSON-style array literal of 16 integers, stored as a string.
     */
    val freeOrder = e(CrossStitchApp.instances, "freeOrder", "[15,19,20,4,18,17,2,7,10,21,12,14,13,24,23,22]")
    /**
     * This is re-read from remote config on each access, so its value can change during a session.
     */
    val isAutoTutorial
        get() = EwConfigSDK.i().getBooleanValue("autoTutorial", true)

    val dailyState = a(CrossStitchApp.instances, "daily_state")

    val recordState = a(CrossStitchApp.instances, "record_state")
    /**
     * Set once from `DebugConfig.isDebug()` when the object initializes; this file has no code
     * that changes it later.
     */
    var isDeviceFlag = DebugConfig.isDebug()
        private set
    /**
     * Evaluates to the same value as `isDeviceFlag` at initialization and does not follow later
     * changes to it.
     */
    val isDeviceFlagSet = isDeviceFlag && true
    /**
     * Remote integer with a fallback of 45, fetched fresh on every read.
     */
    val interstitialWaitTime
        get() = EwConfigSDK.i().getIntValue("interstitial_wait_time", 45)
    val isDailyInterruption
        get() = EwConfigSDK.i().getBooleanValue("daily_interruption", true)
    val videoBarCoins
        get() = EwConfigSDK.i().getIntValue("video_bar_coins", 50)

    val existsErrorOpt = e(CrossStitchApp.instances, "existsErrorOpt", false)
    val simpleOptMode = e(CrossStitchApp.instances, "simpleOptMode", true)
    val videoTutorial = e(CrossStitchApp.instances, "isVideoTutorial", true)

    /**
     * Converts `EwPolicySDK.g()` to a day count through `DateUtils.toDays` on every access;
     * `DailyEventManager` compares it against `firstDate`.
     */
    val policyValue
        get() = DateUtils.toDays(EwPolicySDK.g())

}
