/*
 * Function object that forwards a fixed ad type, ad result and ad platform, any of which may be
 * null, to an AdTriggerListener.
 */
package com.ixtafen.status

import com.ixtafen.status.listener.AdTriggerListener

// 触发广告事件监听器回调。
internal class NotifyAdTrigger(
    private val adType: Int?,
    private val adResult: Int?,
    private val adPlatform: String?
) : (AdTriggerListener) -> Unit {
    override fun invoke(listener: AdTriggerListener) {
        listener.onAdTrigger(adType, adResult, adPlatform)
    }

}
