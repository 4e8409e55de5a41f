// Publisher helper (shared_preferences library), obfuscated name of SharedPrefValue:
// b() reads the value, c(v) writes it; get()/set(v) are the same.
package com.ixtafen.shared_preferences

import android.content.Context
import com.ixtafen.sp_state_notifier.SharedPrefValue

class e<T>(context: Context, key: String, defValue: T, defaultProvider: (() -> T)? = null) :
    SharedPrefValue<T>(context, key, defValue, defaultProvider) {

    fun b(): T = value

    fun c(newValue: T) {
        value = newValue
    }

    fun get(): T = value

    fun set(newValue: T) {
        value = newValue
    }
}
