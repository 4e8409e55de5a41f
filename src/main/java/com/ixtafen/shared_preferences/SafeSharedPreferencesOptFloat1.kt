/*
 * Receiver lambda that reads a float key, giving 0f when the key is missing.
 */
package com.ixtafen.shared_preferences

import android.content.SharedPreferences

internal val optFloatValue: SharedPreferences.(String) -> Float =
  { key -> getFloat(key, 0f) }
