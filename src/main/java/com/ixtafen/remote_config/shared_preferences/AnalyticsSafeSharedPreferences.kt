/*
 * Wraps SharedPreferences so that typed reads fall back to the caller's default instead of
 * throwing. Each typed getter hands readValue its key, its default and a matching Get lambda.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

class AnalyticsSafeSharedPreferences(instance: SharedPreferences) {
    private val preferences = instance
    
    fun containsKey(key: String): Boolean {
        return preferences.contains(key)
    }

    fun getEditor(): SharedPreferences.Editor {
        return preferences.edit()
    }

    fun getBoolean(key: String, defValue: Boolean) = readValue(key, defValue, GetBooleanLambda())
    fun getInt(key: String, defValue: Int) = readValue(key, defValue, GetIntLambda())
    fun getLong(key: String, defValue: Long) = readValue(key, defValue, GetLongLambda())
    fun getString(key: String, defValue: String) = readValue(key, defValue, GetStringLambda())

    // Returns defValue when the key is missing or the stored value cannot be read.
    fun <T> readValue(key: String, defValue: T, call: (SharedPreferences, String, T) -> T): T {
        var value = defValue
        if (!preferences.contains(key)) {
            return value
        }
        try {
            // A value stored under another type makes the platform getter throw
            // ClassCastException. For example, getInt on a key that holds a String returns
            // defValue.
            value = call(preferences, key, defValue)
        } catch (e: Exception) {
        }
        return value
    }
}
