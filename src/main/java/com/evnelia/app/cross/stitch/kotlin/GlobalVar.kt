/*
 * Gathers app-wide state in one object: named SharedPreferences values, remote config reads and
 * day indices taken from the policy SDK's time. Config-backed properties and policyDay are
 * getters, so they are read fresh on each access. Three preference values take a block that works
 * out a value from the version code or remote config instead of a plain constant. State stores, a
 * display scale computed on first use and an initialization flag captured when the object loads
 * sit beside them.
 */
package com.evnelia.app.cross.stitch.kotlin

import android.annotation.SuppressLint
import com.evnelia.app.cross.stitch.CrossStitchApp
import com.evnelia.app.cross.stitch.util.ScreenUtils
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.shared_preferences.SpValue
import com.ixtafen.sp_state_notifier.BaseProxyBuilder
import com.ixtafen.sp_state_notifier.SpValueNotifier
import com.ixtafen.sp_state_notifier.state.StateCache
import com.ixtafen.util.AppUtil
import com.ixtafen.util.DayUtil
import java.util.Calendar

@SuppressLint("StaticFieldLeak")
object GlobalVar {
    // Days between today's date in 2018 and now; 0 for version codes below 57
    @JvmStatic
    val dayOffset = SpValue(CrossStitchApp.instances, "dayOffset", 0) {
        if (AppUtil.getVersionCode() < 57) {
            0
        } else {
            // The current moment with only the year set to 2018 keeps today's month and day. The
            // result is a difference of day indices, so exactly one year later it is 365.
            val time = Calendar.getInstance().apply {
                set(Calendar.YEAR, 2018)
            }.time.time
            DayUtil.dayIndex(System.currentTimeMillis()) - DayUtil.dayIndex(time)
        }
    }
    val firstDate = SpValue(CrossStitchApp.instances, "first_date", 0)
    val acceptPolicy = SpValue(CrossStitchApp.instances, "acceptPolicy", false)
    val unlockGroups = SpValue(CrossStitchApp.instances, "unlock_groups", 0)
    private val autoDailyBonus = SpValue(CrossStitchApp.instances, "auto_daily_bonus", 1)

    /**
     * This is computed on every read from the policy time, unlike firstDate and lastOpenDate,
     * which hold stored indices that DailyStateHelper subtracts from it.
     */
    val policyDay get() = DayUtil.dayIndex(EwPolicySDK.getCurrentTime())

    /**
     * These are looked up in remote config on each access, so changes apply without a restart. The
     * second argument is used when the key is absent, such as 50 coins or a wait of 45.
     */
    val videoBarCoins get() = EwConfigSDK.getConfig().getIntValue("video_bar_coins", 50)
    val isAutoTutorial get() = EwConfigSDK.getConfig().getBooleanValue("autoTutorial", true)
    val interstitialWaitTime get() = EwConfigSDK.getConfig().getIntValue("interstitial_wait_time", 45)
    val isDailyInterruption get() = EwConfigSDK.getConfig().getBooleanValue("daily_interruption", true)

    val lastOpenDate = SpValue(CrossStitchApp.instances, "last_open_date", 0)

    val letterNumber = SpValueNotifier(CrossStitchApp.instances, "letterNumber", true)
    val smartMode = SpValue(CrossStitchApp.instances, "smartMode", true) {
        EwConfigSDK.getConfig().getBooleanValue("smartMode", true)
    }
    val lockSmartMode = SpValue(CrossStitchApp.instances, "lockSmartMode", true) {
        EwConfigSDK.getConfig().getBooleanValue("lockSmartMode", true)
    }

    val lensSwitch = SpValue(CrossStitchApp.instances, "lensSwitch", true)
    val vibrateSwitch = SpValue(CrossStitchApp.instances, "vibrateSwitch", false)
    val stitchMode = SpValue(CrossStitchApp.instances, "stitchMode", true)
    val showThumbnail = SpValue(CrossStitchApp.instances, "showThumbnail", true)
    val singlePointMode = SpValue(CrossStitchApp.instances, "singlePointMode", true)
    val tutorialNumber = SpValue(CrossStitchApp.instances, "tutorialNumber", 2)
    val freeOrderRandom = SpValue(CrossStitchApp.instances, "freeOrderRandom", -1L)
    /**
     * The value is kept as bracketed text, so readers must parse it into numbers themselves.
     */
    val freeOrder = SpValue(CrossStitchApp.instances, "freeOrder", "[15,19,20,4,18,17,2,7,10,21,12,14,13,24,23,22]")

    /**
     * These two stores use their own keys, apart from DailyStateHelper's event_daily_state, so its
     * daily reset leaves them untouched.
     */
    val dailyState = BaseProxyBuilder(CrossStitchApp.instances, "daily_state")
    private val stateCache = StateCache()

    val recordState = BaseProxyBuilder(CrossStitchApp.instances, "record_state")

    // Display density, enlarged by half on large screens; computed on first access
    var scale: Float = 0f
        get() {
            // The value 0f marks "not yet computed". For example, a density of 2.0 on a large
            // screen gives 3.0, and a normal screen gives 2.0.
            if (field == 0f) {
                field = if (ScreenUtils.isLargeScreen(CrossStitchApp.instances)) {
                    1.5f * CrossStitchApp.instances.resources.displayMetrics.density
                } else {
                    CrossStitchApp.instances.resources.displayMetrics.density
                }
            }
            return field
        }
        private set

    /**
     * This is read once when GlobalVar is first touched, and nothing here assigns it again, so
     * later changes in AppUtil are not seen.
     */
    private var initialized = AppUtil.isInitialized()
    val isInitialized get() = initialized
    private val initializedSnapshot = initialized && true
    val isInitializedSnapshot get() = initializedSnapshot

    val existsErrorOpt = SpValue(CrossStitchApp.instances, "existsErrorOpt", false)
    val simpleOptMode = SpValue(CrossStitchApp.instances, "simpleOptMode", true)
    val isVideoTutorial = SpValue(CrossStitchApp.instances, "isVideoTutorial", true)
}
