/*
 * Reads a boolean without a caller-supplied default, yielding false when the key is absent.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class OptBooleanLambda : (SharedPreferences, String) -> Boolean {

    override fun invoke(prefs: SharedPreferences, key: String): Boolean = prefs.getBoolean(key, false)

}
