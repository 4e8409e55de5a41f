// Publisher helper (util library): the names under which the library posts work to the main thread
// (ThreadHelper, TaskScheduler, HandlerUtil, BitmapEffects) and its debug log.
package com.ixtafen.util

import android.os.Handler
import android.os.Looper
import android.util.Log

object ThreadHelper {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun post(block: () -> Unit) {
        handler.post(block)
    }

    @JvmStatic
    fun postDelayed(block: () -> Unit, delayMillis: Long) {
        handler.postDelayed(block, delayMillis)
    }

    /** Runs at once on the main thread, else posts. */
    @JvmStatic
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else post(block)
    }
}

object TaskScheduler {
    @JvmStatic
    fun runDelayed(block: () -> Unit, delayMillis: Long) = ThreadHelper.postDelayed(block, delayMillis)
}

object HandlerUtil {
    @JvmStatic
    fun postDelayed(block: () -> Unit, delayMillis: Long) = ThreadHelper.postDelayed(block, delayMillis)
}

object BitmapEffects {
    fun runOnMain(block: () -> Unit) = ThreadHelper.runOnUiThread(block)
}

object AdLogger {
    @JvmStatic
    fun d(tag: String, method: String, vararg values: Any?) {
        if (DebugConfig.isDebug()) Log.d(tag, method + " " + values.joinToString())
    }
}
