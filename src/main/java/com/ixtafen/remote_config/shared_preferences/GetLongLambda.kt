/*
 * Adapts SharedPreferences.getLong to readValue's reader shape, returning the caller's default for
 * absent keys.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class GetLongLambda : (SharedPreferences, String, Long) -> Long {

    override fun invoke(prefs: SharedPreferences, key: String, def: Long): Long = prefs.getLong(key, def)

}
