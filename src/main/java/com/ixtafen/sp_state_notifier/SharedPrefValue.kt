/*
 * Wraps one SharedPreferences entry of type Int, Boolean, Float, Long or String as a value that
 * listeners can observe. The first read goes through readOrInit, which loads the stored value. If
 * the key is absent, it writes the defaultProvider result or the constructor value instead. Later
 * reads return the cached current value. Writes are saved with apply and notify listeners, with
 * the initialized flag shared between the read and write paths.
 */
package com.ixtafen.sp_state_notifier

import android.content.Context
import com.ixtafen.notifier.Notifier
import com.ixtafen.notifier.OnValueChangeListener
import com.ixtafen.shared_preferences.getSharedPreferencesUtil

open class SharedPrefValue<T>(
        private val context: Context,
        private val spName: String,
        private var current: T,
        private val defaultProvider: (() -> T)? = null,
) : Notifier<OnValueChangeListener<T>>() {

    private var initialized = false

    // On first access, reads the stored value, or stores the initial value if none exists yet.
    private fun readOrInit(originalValue: T): T {
        var ret = originalValue
        if (!initialized) {
            val sp = getSharedPreferencesUtil(context)
            ret = if (sp.contains(spName)) {
                // Any other type keeps the in-memory value; such values are also never written,
                // because the when blocks below skip them.
                when (originalValue) {
                    is Int -> sp.getInt(spName, 0) as T
                    is Boolean -> sp.getBoolean(spName, true) as T
                    is Float -> sp.getFloat(spName, 0f) as T
                    is Long -> sp.getLong(spName, 0L) as T
                    is String -> sp.getString(spName, "") as T
                    else -> originalValue
                }
            } else {
                // A null from defaultProvider, or a missing provider, falls back to the
                // constructor value.
                val value = defaultProvider?.invoke() ?: originalValue
                val editor = sp.edit()
                when (value) {
                    is Int -> editor.putInt(spName, value)
                    is Boolean -> editor.putBoolean(spName, value)
                    is Float -> editor.putFloat(spName, value)
                    is Long -> editor.putLong(spName, value)
                    is String -> editor.putString(spName, value)
                }
                editor.apply()
                value
            }
            initialized = true
        }
        return ret
    }

    var value: T
        get() {
            val i = readOrInit(current)
            // Once initialized is set, readOrInit returns current unchanged, so the loaded value
            // is adopted here only once.
            if (i != current) current = i
            return current
        }
        set(newValue) {
        // The !initialized check makes the first assignment save and notify even when it equals
        // the constructor value; after that, assigning an equal value does nothing.
        if (newValue != current || !initialized) {
            initialized = true
            val editor = getSharedPreferencesUtil(context).edit()
            when (newValue) {
                is Int -> editor.putInt(spName, newValue)
                is Boolean -> editor.putBoolean(spName, newValue)
                is Float -> editor.putFloat(spName, newValue)
                is Long -> editor.putLong(spName, newValue)
                is String -> editor.putString(spName, newValue)
            }
            editor.apply()
            current = newValue
            notifyListeners { onValueChange(newValue, this@SharedPrefValue) }
        }
        }
}
