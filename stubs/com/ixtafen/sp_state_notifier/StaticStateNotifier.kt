// Publisher helper (sp_state_notifier library): an in-memory bit set of states; the notify actions
// beside it (StaticStateNotifierAddState, ...) read its current value. Nothing in the app changes it.
package com.ixtafen.sp_state_notifier

class StaticStateNotifier {
    val currentValue = 0L
}
