/*
 * Reads an int without a caller default, yielding zero for absent keys.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class OptIntLambda : (SharedPreferences, String) -> Int {

    override fun invoke(prefs: SharedPreferences, key: String): Int = prefs.getInt(key, 0)

}
