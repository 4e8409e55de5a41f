/*
 * Adapts SharedPreferences.getFloat to the three-argument reader shape, passing the caller's
 * default through unchanged.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

internal class GetFloatLambda : (SharedPreferences, String, Float) -> Float {

    override fun invoke(prefs: SharedPreferences, key: String, def: Float): Float = prefs.getFloat(key, def)

}
