/*
 * Adapts SharedPreferences.getInt to the three-argument reader shape that readValue takes.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class GetIntLambda : (SharedPreferences, String, Int) -> Int {

    override fun invoke(prefs: SharedPreferences, key: String, def: Int): Int = prefs.getInt(key, def)

}
