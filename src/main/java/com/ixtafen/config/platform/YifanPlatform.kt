/*
 * Reports config as loaded 200 ms after initialize without fetching anything itself, and answers
 * lookups from SDKAgent's online parameters, wrapping each found string as a REMOTE-sourced
 * RemoteValue.
 */
package com.ixtafen.config.platform

import android.app.Application
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.b.ConfigObserver
import com.ixtafen.config.c.Logger
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.d.ListenerRegistry
import com.ixtafen.remote_config.e.TaskRunner
import com.ixtafen.remote_config.f.BaseProxyBuilder
import com.ixtafen.remote_config.f.RemoteValue
import com.yifants.sdk.SDKAgent

internal class YifanPlatform : BasePlatform() {
    override fun initialize(application: Application, listener: ListenerRegistry<ConfigObserver>) {
        super.initialize(application, listener)
        val config = this
        // markParamsLoaded runs first, then the analytics listener, the SDK config listener and
        // the registered observers are told, in that order.
        TaskRunner.instance.postDelayed({
            config.markParamsLoaded()
            Logger.instance.log("onParamsLoaded")
            EwAnalyticsSDK.instance.analyticsListener?.onConfigLoaded()
            EwConfigSDK.getConfigListener()?.onConfigLoaded()
            listener.notifyListeners { it.onConfigLoaded() }
        }, 200)
    }

    override fun storageName(): String = "yifan_config_data"

    override fun getRemoteValue(key: String): BaseProxyBuilder? {
        // A key with no online parameter yields null.
        return SDKAgent.getOnlineParam(key)?.let {
            RemoteValue(source = EwAnalyticsSDK.ValueSource.REMOTE, stringValue = it)
        }
    }
}
