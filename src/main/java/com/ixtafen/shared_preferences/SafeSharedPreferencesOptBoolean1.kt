/*
 * Receiver lambda that reads a boolean key, giving false when the key is missing.
 */
package com.ixtafen.shared_preferences

import android.content.SharedPreferences

internal val optBooleanValue: SharedPreferences.(String) -> Boolean =
  { key -> getBoolean(key, false) }
