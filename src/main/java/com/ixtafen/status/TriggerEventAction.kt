/*
 * Function object that forwards a fixed event name and its parameter map to an ActionListener's
 * onAction.
 */
package com.ixtafen.status

import com.ixtafen.status.listener.ActionListener

// 触发自定义事件（支持携带参数）。
internal class TriggerEventAction(
    private val event: String,
    private val params: Map<String, Any?>
) : (ActionListener) -> Unit {
    override fun invoke(listener: ActionListener) {
        listener.onAction(event, params)
    }

}
