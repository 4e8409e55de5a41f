// Publisher helper (shared_preferences library): the ways value holders reach the app's preferences
// file (SharedPreferencesUtil.NAME); SpValue and PrefValue are other names of SharedPrefValue.
package com.ixtafen.shared_preferences

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.sp_state_notifier.SharedPrefValue

typealias SpValue<T> = SharedPrefValue<T>

typealias PrefValue<T> = SharedPrefValue<T>

fun getSharedPreferencesUtil(context: Context): SharedPreferences = SharedPreferencesUtil.getPreferences(context)

object SafePreferencesFactory {
    fun getInstance(context: Context) = SafeSharedPreferences(getSharedPreferencesUtil(context))
}
