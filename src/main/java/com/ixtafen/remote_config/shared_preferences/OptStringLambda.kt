/*
 * Reads a string without a caller default, keeping the platform's nullable String result type.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class OptStringLambda : (SharedPreferences, String) -> String? {

    override fun invoke(prefs: SharedPreferences, key: String): String? = prefs.getString(key, "")

}
