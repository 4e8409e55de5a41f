/*
 * Keeps the current policy day index in preferences and resets the event_daily_state store
 * whenever that index changes. checkOpenState runs its logging through the same store, so calling
 * updateLastEventDate first makes a new day's reset happen before the check.
 */
package com.evnelia.app.cross.stitch.kotlin

import com.evnelia.app.cross.stitch.CrossStitchApp
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.shared_preferences.SpValue
import com.ixtafen.sp_state_notifier.BaseProxyBuilder
import com.ixtafen.util.DayUtil

object DailyStateHelper {
    private val lastEventDate = SpValue(CrossStitchApp.instances, "last_event_date", 0)

    private val eventDailyState = BaseProxyBuilder(CrossStitchApp.instances, "event_daily_state")

    fun updateLastEventDate() {
        // The stored index is compared with today's. For example, a stored 100 and a current 101
        // writes 101 and resets, while a second call on day 101 does nothing.
        DayUtil.dayIndex(EwPolicySDK.getCurrentTime()).let {
            if (lastEventDate.getValue() != it) {
                lastEventDate.setValue(it)
                eventDailyState.reset()
            }
        }
    }

    // Reports the day 1 and day 7 events counted from the first date
    fun checkOpenState() {
        eventDailyState.runOnce(1L) {
            // For example, a first date of 200 and a policy day of 207 gives 7 and logs the second
            // event. Any other difference logs nothing, and a first date still at 0 leaves the raw
            // day index.
            when (GlobalVar.policyDay - GlobalVar.firstDate.getValue()) {
                1 -> EwEventSDK.logEvent("oxbmdu")
                7 -> EwEventSDK.logEvent("6va673")
            }
            true
        }
    }
}
