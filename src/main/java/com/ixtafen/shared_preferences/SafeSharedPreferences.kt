/*
 * Wraps a SharedPreferences so that reads never throw. Each typed getter passes a lambda to
 * getValue. getValue runs the lambda only when the key is present, and falls back to the caller's
 * default on any Exception. Writes go straight to the plain editor returned by edit().
 */
package com.ixtafen.shared_preferences

import android.content.SharedPreferences

/**
 * 安全的SharePreferences。
 * 使用Try-Catch代码包裹，如果存取出现错误，使用默认值
 */
class SafeSharedPreferences(private var instance: SharedPreferences) {

    fun hasKey(key: String) = instance.contains(key)

    fun edit(): SharedPreferences.Editor = instance.edit()

    fun getBoolean(key: String, defValue: Boolean) = getValue(key, defValue) { prefs, k, v ->
        prefs.getBoolean(k, v)
    }

    fun getFloat(key: String, defValue: Float) = getValue(key, defValue) { prefs, k, v ->
        prefs.getFloat(k, v)
    }

    fun getInt(key: String, defValue: Int) = getValue(key, defValue) { prefs, k, v ->
        prefs.getInt(k, v)
    }

    fun getLong(key: String, defValue: Long) = getValue(key, defValue) { prefs, k, v ->
        prefs.getLong(k, v)
    }

    /**
     * A null result from the store is replaced by defValue, so this getter always returns a
     * non-null String.
     */
    fun getString(key: String, defValue: String): String = getValue(key, defValue) { prefs, k, v ->
        prefs.getString(k, v) ?: v
    }

    @Suppress("NAME_SHADOWING")
    fun <T> getValue(key: String, defValue: T, call: (SharedPreferences, String, T) -> T): T {
        var defValue: T = defValue
        // For a missing key the lambda is never called, and defValue is returned as given.
        if (instance.contains(key)) { // 字段存在才读取
            try {
                // If call throws, this assignment is skipped and the caller's default is returned
                // unchanged.
                defValue = call(instance, key, defValue)
            } catch (e: Exception) {
            }
        }
        return defValue
    }
}
