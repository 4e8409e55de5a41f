/*
 * Receiver lambda that reads an int key, giving 0 when the key is missing.
 */
package com.ixtafen.shared_preferences

import android.content.SharedPreferences

internal val optIntValue: SharedPreferences.(String) -> Int =
  { key -> getInt(key, 0) }
