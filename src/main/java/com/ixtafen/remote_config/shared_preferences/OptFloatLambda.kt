/*
 * Reads a float without a caller default, yielding zero when the key is absent.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class OptFloatLambda : (SharedPreferences, String) -> Float {

    override fun invoke(prefs: SharedPreferences, key: String): Float = prefs.getFloat(key, 0f)

}
