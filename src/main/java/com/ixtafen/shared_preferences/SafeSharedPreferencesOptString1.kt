/*
 * Receiver lambda that reads a string key, giving null when the key is missing.
 */
package com.ixtafen.shared_preferences

import android.content.SharedPreferences

internal val optStringValue: SharedPreferences.(String) -> String? =
  { key -> getString(key, null) }
