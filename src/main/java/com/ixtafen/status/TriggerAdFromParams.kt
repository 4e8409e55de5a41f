/*
 * Reads adType and adResult through parseIntParam, giving null when missing or not integers, and
 * adPlatform as a string. The parsing is redone on every invocation, so once for each listener.
 */
package com.ixtafen.status

import com.ixtafen.status.listener.AdTriggerListener

// 根据参数 Map 解析广告信息并触发回调。
internal class TriggerAdFromParams(
    private val params: Map<String, Any?>
) : (AdTriggerListener) -> Unit {
    override fun invoke(listener: AdTriggerListener) {
        val adType = EwTriggerSDK.parseIntParam(params, "adType")
        val adResult = EwTriggerSDK.parseIntParam(params, "adResult")
        val adPlatform = params["adPlatform"]?.toString()
        listener.onAdTrigger(adType, adResult, adPlatform)
    }

}
