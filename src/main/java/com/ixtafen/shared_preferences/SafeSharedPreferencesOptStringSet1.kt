/*
 * Receiver lambda that reads a string set, giving null when the key is missing.
 */
package com.ixtafen.shared_preferences

import android.content.SharedPreferences

internal val optStringSetValue: SharedPreferences.(String) -> Set<String>? =
  { key -> getStringSet(key, null) }
