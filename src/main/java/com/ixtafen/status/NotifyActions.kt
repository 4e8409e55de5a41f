/*
 * Function object that hands a fixed action name and its parameter map, unchanged, to each
 * ActionListener it is invoked with.
 */
package com.ixtafen.status

import com.ixtafen.status.listener.ActionListener

// 将动作及其参数分发给动作监听器。
internal class NotifyActions(
    private val action: String,
    private val params: Map<String, Any?>
) : (ActionListener) -> Unit {
    override fun invoke(listener: ActionListener) {
        listener.onAction(action, params)
    }

}
