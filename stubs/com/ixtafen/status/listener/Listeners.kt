// Publisher helper (status library): the listeners EwTriggerSDK notifies, and the registry it keeps
// them in.
package com.ixtafen.status.listener

import com.ixtafen.status.imp.StatusPool
import java.util.concurrent.CopyOnWriteArraySet

interface ActionListener {
    fun onAction(action: String, params: Map<String, Any?>)
}

interface AdTriggerListener {
    fun onAdTrigger(adType: Int?, adResult: Int?, adPlatform: String?)
}

interface ParamChangeListener {
    fun onParamChange(key: String, newValue: Any, oldValue: Any?, statusPool: StatusPool?)
}

class ListenerRegistry<T> {
    private val listeners = CopyOnWriteArraySet<T>()

    fun notifyListeners(call: (T) -> Unit) {
        listeners.forEach(call)
    }
}
