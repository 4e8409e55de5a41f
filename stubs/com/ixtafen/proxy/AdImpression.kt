// Publisher helper (proxy library): what the listener proxies do when an ad is shown.
package com.ixtafen.proxy

import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.anythink.core.api.ATAdInfo
import com.ixtafen.event.EwEventSDK

/**
 * What the proxies do when an ad is shown: the LTV proxies send the Adjust event of the token with
 * the impression's revenue (eCPM / 1000); the context proxies mark the events that follow with the
 * shown ad's id, which the full-screen ads remove again on close.
 */
internal fun trackAdLtv(adjustLtvToken: String, info: ATAdInfo?) {
    if (adjustLtvToken.isEmpty() || info == null) return
    Adjust.trackEvent(AdjustEvent(adjustLtvToken).apply { setRevenue(info.ecpm / 1000, info.currency) })
}

internal fun putAdId(context: Context, info: ATAdInfo?) {
    if (info == null) return
    EwEventSDK.getEventLogger().addDefaultEventParameters(context, "ad_id", info.showId)
}
