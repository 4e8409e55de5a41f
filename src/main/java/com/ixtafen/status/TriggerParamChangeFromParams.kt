/*
 * Rebuilds a parameter-change callback from a map shaped like the "paramChange" action. Values
 * become strings, a missing key or value becomes "unknown", and StatusPool is null.
 */
package com.ixtafen.status

import com.ixtafen.status.listener.ParamChangeListener

// 根据参数 Map 触发参数变更回调。
internal class TriggerParamChangeFromParams(
    private val params: Map<String, Any?>
) : (ParamChangeListener) -> Unit {
    override fun invoke(listener: ParamChangeListener) {
        val key = params["paramKey"]?.toString() ?: "unknown"
        val value = params["paramValue"]?.toString() ?: "unknown"
        val oldValue = params["paramOldValue"]?.toString()
        listener.onParamChange(key, value, oldValue, null)
    }

}
