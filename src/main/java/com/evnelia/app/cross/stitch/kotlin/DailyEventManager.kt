/*
 * Sends Adjust analytics events on particular days counted from the first launch.
 * `updateLastEventDate` converts the current policy value into days and, only when that differs
 * from the stored `lastEventDate`, stores the new day and calls `h()` on `eventDailyState`.
 * `scheduleDailyCheck` hands `eventDailyState.g` a lambda that computes the day gap and tracks one
 * of two events.
 */
package com.evnelia.app.cross.stitch.kotlin

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.evnelia.app.cross.stitch.CrossStitchApp
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.shared_preferences.e
import com.ixtafen.sp_state_notifier.a
import com.ixtafen.util.DateUtils

object DailyEventManager {
    private val lastEventDate = e(CrossStitchApp.instances, "last_event_date", 0)

    fun updateLastEventDate() {
        val date = DateUtils.toDays(EwPolicySDK.g())
        if (lastEventDate.b() != date) {
            lastEventDate.c(date)
            eventDailyState.h()
        }
    }

    /**
     * This is declared after `updateLastEventDate`, but object initializers finish before any
     * method can run, so it is always set when that method runs.
     */
    private val eventDailyState = a(CrossStitchApp.instances, "event_daily_state")

    fun scheduleDailyCheck() {
        eventDailyState.g(1L) {
            // Days since the first launch
            when (AppSettings.policyValue - AppSettings.firstDate.b()) {
                // A gap of exactly 1 fires the first event; for example, `policyValue` 19001 minus
                // `firstDate` 19000 gives 1.
                1 -> {
                    Adjust.trackEvent(AdjustEvent("oxbmdu"))
                }
                // A gap of exactly 7 fires the second event; any other gap tracks nothing.
                7 -> {
                    Adjust.trackEvent(AdjustEvent("6va673"))
                }
            }
            // The lambda returns true on every path, including days that track no event.
            true
        }
    }
}
