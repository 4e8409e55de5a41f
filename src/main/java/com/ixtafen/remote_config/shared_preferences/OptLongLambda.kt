/*
 * Reads a long without a caller default, yielding zero for absent keys.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class OptLongLambda : (SharedPreferences, String) -> Long {

    override fun invoke(prefs: SharedPreferences, key: String): Long = prefs.getLong(key, 0)

}
