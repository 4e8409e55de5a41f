/*
 * Adapts SharedPreferences.getString to a non-null reader, replacing any null result with the
 * caller's default.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class GetStringLambda : (SharedPreferences, String, String) -> String {

    override fun invoke(prefs: SharedPreferences, key: String, def: String): String = prefs.getString(key, def) ?: def

}
