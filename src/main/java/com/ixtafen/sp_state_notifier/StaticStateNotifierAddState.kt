/*
 * Function object that passes the given StaticStateNotifier's currentValue, together with the
 * notifier itself, to one Long ValueListener.
 */
package com.ixtafen.sp_state_notifier

import com.ixtafen.notifier.ValueListener

internal class StaticStateNotifierAddState(
    private val notifier: StaticStateNotifier
) : (ValueListener<Long>) -> Unit {
    override fun invoke(listener: ValueListener<Long>) {
        listener.onValueChange(notifier.currentValue, notifier)
    }
}
