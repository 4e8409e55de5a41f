/*
 * Wraps a value and notifier as a function that passes both to a listener's onValueChange.
 */
package com.ixtafen.notifier

internal class ValueNotifierValueLambda(private val value : Any?, private val notifier : ValueNotifier) : (ValueListener) -> Unit {
    override fun invoke(listener: ValueListener) {
        listener.onValueChange(value, notifier)
    }
}
