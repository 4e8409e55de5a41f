/*
 * Function object that passes a stored key, new value, optional old value and StatusPool to a
 * ParamChangeListener. EwTriggerSDK.notifyParamChange builds it before the matching "paramChange"
 * action.
 */
package com.ixtafen.status

import com.ixtafen.status.listener.ParamChangeListener
import com.ixtafen.status.imp.StatusPool

// 触发参数变更监听器回调。
internal class NotifyParamChange(
    private val key: String,
    private val newValue: Any,
    private val oldValue: Any?,
    private val statusPool: StatusPool
) : (ParamChangeListener) -> Unit {
    override fun invoke(listener: ParamChangeListener) {
        listener.onParamChange(key, newValue, oldValue, statusPool)
    }

}
