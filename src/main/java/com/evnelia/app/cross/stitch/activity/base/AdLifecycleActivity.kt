/*
 * Base activity that reports resume, pause and destroy to the Adjust SDK and EwEventSDK after the
 * default handling runs. Its companion holds a request code, bit flags and string keys that
 * subclasses can use.
 */
package com.evnelia.app.cross.stitch.activity.base

import com.adjust.sdk.Adjust
import com.ixtafen.event.EwEventSDK
import com.ixtafen.transmit.TransmitActivity

open class AdLifecycleActivity : TransmitActivity() {

    companion object {
        const val REQUEST_CODE = 10086

        const val REQUEST_NOTHING = 0
        /**
         * Each flag is a single distinct bit, so flags combine with or and are tested with and.
         * Across the companion they use bits 2, 4 and 6 to 22, with no bit used twice.
         */
        const val FLAG_FIRST_OPEN = 1 shl 2
        const val FLAG_IMPORT = 1 shl 4
        const val FLAG_TUTORIAL = 1 shl 6
        const val FLAG_FIRST_TUTORIAL = 1 shl 7
        const val FLAG_TRANSITION_TUTORIAL = 1 shl 8

        const val FLAG_TUTORIAL_CAN_SAVE = 1 shl 9

        const val FLAG_COINS_CHANGE = 1 shl 15
        const val FLAG_FINISH = 1 shl 16
        const val FLAG_FREE = 1 shl 17
        const val FLAG_PROGRESS_REWARD = 1 shl 18
        const val FLAG_PROGRESS_REWARD_SPIN = 1 shl 19
        const val FLAG_PROGRESS_GRAIN = 1 shl 20
        const val FLAG_FINISH_GRAIN = 1 shl 21
        const val FLAG_GAMING = 1 shl 22

        const val KEY_PID = "pid"
        const val KEY_GID = "gid"
        const val KEY_WID = "wid"
        const val KEY_PIDs = "pids"
        const val KEY_WIDs = "wids"

        /**
         * These fill bits 10 to 14, the gap between FLAG_TUTORIAL_CAN_SAVE and FLAG_COINS_CHANGE.
         */
        const val FLAG_WORK_CHANGE = 1 shl 10
        const val FLAG_NEW_WORK = 1 shl 11
        const val FLAG_GROUP_CHANGE = 1 shl 12
        const val FLAG_GROUP_WORK = 1 shl 13
        const val FLAG_SWITCH_MODE = 1 shl 14
    }

    override fun onResume() {
        super.onResume()
        EwEventSDK.n(this)
        // Adjust.onResume here pairs with Adjust.onPause in onPause. Together they bracket each
        // foreground period.
        Adjust.onResume()
    }

    override fun onPause() {
        super.onPause()
        EwEventSDK.m(this)
        Adjust.onPause()
    }

    /**
     * Leaves a screen whose data could not be found.
     */
    fun finishWithError() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EwEventSDK.l(this)
    }
}
