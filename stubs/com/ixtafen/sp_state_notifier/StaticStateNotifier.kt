// Publisher helper (sp_state_notifier library): an in-memory bit set of states whose listeners hear
// every change (the value after the change, with this notifier as the tag).
package com.ixtafen.sp_state_notifier

import com.ixtafen.notifier.ChangeNotifier
import com.ixtafen.notifier.ValueListener

class StaticStateNotifier : ChangeNotifier<ValueListener<Long>>() {
    var currentValue = 0L
        private set

    fun addState(state: Long) {
        currentValue = currentValue or state
        notifyListeners(call = StaticStateNotifierAddState(this))
    }

    fun clearState(state: Long) {
        currentValue = currentValue and state.inv()
        notifyListeners(call = StaticStateNotifierClearState(this))
    }

    fun resetState() {
        currentValue = 0L
        notifyListeners(call = StaticStateNotifierRestState(this))
    }
}
