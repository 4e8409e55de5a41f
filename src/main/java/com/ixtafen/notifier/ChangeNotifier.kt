/*
 * Keeps a duplicate-free set of listeners and runs a call on each through async. The copy-on-write
 * set lets a running loop ignore listeners added or removed meanwhile.
 */
package com.ixtafen.notifier

import java.util.concurrent.CopyOnWriteArraySet

open class ChangeNotifier<CALL> {
    val listeners = CopyOnWriteArraySet<CALL>()
    open fun addListener(listener : CALL) {
        listeners.add(listener)
    }

    fun notifyListeners(async: Boolean = true, call : CALL.() -> Unit) {
        if (listeners.isEmpty()) {
            return
        }
        async(async) {
            listeners.forEach {
                call(it)
            }
        }
    }

    open fun removeListener(listener : CALL) {
        listeners.remove(listener)
    }
}
