// Publisher helper (sp_state_notifier library), obfuscated name of SpValueNotifier: f() and value()
// read the value, g(v) writes it.
package com.ixtafen.sp_state_notifier

import android.content.Context

class b<T>(context: Context, key: String, initialValue: T) : SpValueNotifier<T>(context, key, initialValue) {
    fun f(): T = value

    fun g(newValue: T) {
        value = newValue
    }

    fun value(): T = value
}
