// Publisher helper (config library): debug log of the config and event helpers.
package com.ixtafen.config.log

import android.util.Log
import com.ixtafen.util.DebugConfig

class Logger private constructor() {
    companion object {
        @JvmField
        val instance = Logger()
    }

    fun log(tag: String, method: String, vararg values: Any?) {
        if (DebugConfig.isDebug()) Log.d(tag, method + " " + values.joinToString())
    }
}
