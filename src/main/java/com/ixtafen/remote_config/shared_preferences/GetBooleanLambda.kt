/*
 * Adapts SharedPreferences.getBoolean to the function shape readValue expects, passing the default
 * straight through.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class GetBooleanLambda : (SharedPreferences, String, Boolean) -> Boolean {

    override fun invoke(prefs: SharedPreferences, key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

}
