/*
 * Receiver lambda that reads a string set and turns a null result into defValue.
 */
package com.ixtafen.shared_preferences

import android.content.SharedPreferences

internal val getStringSetValue: SharedPreferences.(String, Set<String>) -> Set<String> =
  { key, defValue -> getStringSet(key, defValue) ?: defValue }
