/*
 * Singleton hub holding separate listener registries for actions, ad events and parameter changes.
 * A parameter change is delivered twice. Parameter-change listeners get the full arguments first,
 * then a "paramChange" action goes out with a map holding the key, the new value and, when not
 * null, the old value.
 */
package com.ixtafen.status

import com.ixtafen.status.listener.ActionListener
import com.ixtafen.status.listener.AdTriggerListener
import com.ixtafen.status.listener.ListenerRegistry
import com.ixtafen.status.listener.ParamChangeListener
import com.ixtafen.status.imp.StatusPool

/**
 * EwTrigger SDK 总入口：
 * - 埋点事件与广告事件统一通过观察者集合分发
 * - 参数变更通知通过独立的监听器集合广播
 */
object EwTriggerSDK {
    private val actionListeners = ListenerRegistry<ActionListener>()
    private val adListeners = ListenerRegistry<AdTriggerListener>()
    private val paramListeners = ListenerRegistry<ParamChangeListener>()

    private fun notifyActions(action: String, params: Map<String, Any?>) {
        actionListeners.notifyListeners(NotifyActions(action, params))
    }

    /**
     * Takes an Int as is and otherwise parses its string form. For example, 7L or "7" give 7,
     * while "7.5", a missing key or a null entry give null.
     */
    internal fun parseIntParam(params: Map<String, Any?>, key: String): Int? {
        val value = params[key] ?: return null
        if (value is Int) return value
        return try {
            value.toString().toInt()
        } catch (_: Exception) {
            null
        }
    }

    fun getParamListeners(): ListenerRegistry<ParamChangeListener> = paramListeners

    fun notifyParamChange(
        key: String,
        newValue: Any,
        oldValue: Any?,
        statusPool: StatusPool
    ) {
        paramListeners.notifyListeners(NotifyParamChange(key, newValue, oldValue, statusPool))
        val params = HashMap<String, Any?>()
        params["paramKey"] = key
        params["paramValue"] = newValue
        if (oldValue != null) {
            params["paramOldValue"] = oldValue
        }
        notifyActions("paramChange", params)
    }
}
