// Publisher helper (notifier library): runs a notification now, or posts it to the main thread.
package com.ixtafen.notifier

import android.os.Handler
import android.os.Looper

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun async(async: Boolean, block: () -> Unit) {
    if (async) mainHandler.post(block) else block()
}
