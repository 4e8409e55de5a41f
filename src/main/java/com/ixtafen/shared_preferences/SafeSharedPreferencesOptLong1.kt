/*
 * Receiver lambda that reads a long key, giving 0L when the key is missing.
 */
package com.ixtafen.shared_preferences

import android.content.SharedPreferences

internal val optLongValue: SharedPreferences.(String) -> Long =
  { key -> getLong(key, 0L) }
