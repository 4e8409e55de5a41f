/*
 * Stores one value of type T in SharedPreferences under the key spName and tells ValueListeners
 * when it is set to something new. The first read of value calls initValue. That call either loads
 * the stored entry or, when none exists, writes initialValue and yields a default. Later reads
 * return the in-memory current. Setting writes to storage, updates current and then notifies. Only
 * Int, Long, Float, String and Boolean values are ever written.
 */
package com.ixtafen.sp_state_notifier

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.notifier.ChangeNotifier
import com.ixtafen.notifier.ValueListener
import com.ixtafen.shared_preferences.SafePreferencesFactory

open class SpValueNotifier<T> @JvmOverloads constructor(
    private val context: Context,
    private val spName: String,
    initialValue: T,
    private val defaultProvider: (() -> T)? = null
) :
    ChangeNotifier<ValueListener<T>>() {

    /**
     * Becomes true after the first read or the first write, and from then on initValue no longer
     * touches storage.
     */
    private var initialized: Boolean = false
    private var current: T = initialValue

    // 首次访问时：已有记录则按初始值的类型读出；没有记录则写入初始值，并返回 defaultProvider 提供的值
    @Suppress("UNCHECKED_CAST")
    private fun initValue(init: T): T {
        return if (!initialized) {
            val sharedPreferences = SafePreferencesFactory.getInstance(context)
            val value: T =
                if (sharedPreferences.hasKey(spName)) {
                    when (init) {
                        is Int -> {
                            sharedPreferences.getInt(spName, 0) as T
                        }
                        is Long -> {
                            sharedPreferences.getLong(spName, 0L) as T
                        }
                        is Float -> {
                            sharedPreferences.getFloat(spName, 0f) as T
                        }
                        is String -> {
                            sharedPreferences.getString(spName, "") as T
                        }
                        is Boolean -> {
                            sharedPreferences.getBoolean(spName, true) as T
                        }
                        else -> init
                    }
                } else {
                    // With no stored entry, init is written but the result comes from
                    // defaultProvider when it returns non-null. For example, init 5 with a
                    // provider giving 8 stores 5 and returns 8.
                    val currentDefault: T = defaultProvider?.invoke() ?: init
                    val editor: SharedPreferences.Editor = sharedPreferences.edit()
                    when (init) {
                        is Int -> {
                            editor.putInt(spName, init)
                        }
                        is Long -> {
                            editor.putLong(spName, init)
                        }
                        is Float -> {
                            editor.putFloat(spName, init)
                        }
                        is String -> {
                            editor.putString(spName, init)
                        }
                        is Boolean -> {
                            editor.putBoolean(spName, init)
                        }
                    }

                    editor.apply()
                    currentDefault
                }
            initialized = true
            value
        } else {
            init
        }
    }

    var value: T
        get() {
        initValue(current).let {
            // Only the first read can change current here, because later calls to initValue hand
            // current straight back.
            if (it != current) {
                current = it
            }
        }
        return current
    }
        set(value) {
        // The first assignment always writes and notifies, even when it equals current, so a
        // stored entry is created. Later equal assignments do nothing.
        if ((value != current) || (!initialized)) {
            initialized = true
            val editor = SafePreferencesFactory.getInstance(context).edit()
            when (value) {
                is Int -> {
                    editor.putInt(spName, value)
                }
                is Long -> {
                    editor.putLong(spName, value)
                }
                is Float -> {
                    editor.putFloat(spName, value)
                }
                is String -> {
                    editor.putString(spName, value)
                }
                is Boolean -> {
                    editor.putBoolean(spName, value)
                }
            }

            editor.apply()
            current = value
            notifyListeners {
                onValueChange(value, this@SpValueNotifier)
            }
        }
    }
}
