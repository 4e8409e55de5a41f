// Publisher helper (abstractadlib library): start-up figures of the ad funnel.
package com.ixtafen.abstractadlib

import android.os.Process
import android.os.SystemClock

/**
 * Start-up figures of the ad funnel: the time the app process started, and a dispatcher that runs
 * each counting event once per process.
 */
object AdAnalytics {
    val tracker = Tracker()

    class Tracker {
        val appStartTime: Long =
            System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
        val dispatcher = Dispatcher()
    }

    class Dispatcher {
        private var sent = 0L

        /**
         * Runs block unless an earlier block for any bit of flag returned true; a block that
         * returns false is tried again next time.
         */
        fun addEvent(flag: Long, block: () -> Boolean) {
            if (sent and flag == 0L && block()) sent = sent or flag
        }
    }
}
