/*
 * Reports config as loaded after a fixed 200 ms delay and serves each remote value from
 * EwConfigSDK's remote reader, wrapping any string it returns as a REMOTE-sourced RemoteValue,
 * with stored data kept under its own storage name.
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

internal class CustomPlatform : BasePlatform() {
    override fun initialize(application: Application, listener: ListenerRegistry<ConfigObserver>) {
        super.initialize(application, listener)
        val config = this
        // No fetch happens here, so the delay alone decides when the loaded callbacks fire, and
        // markParamsLoaded runs before any listener is told.
        TaskRunner.instance.postDelayed({
            config.markParamsLoaded()
            Logger.instance.log("onParamsLoaded")
            EwAnalyticsSDK.instance.analyticsListener?.onConfigLoaded()
            EwConfigSDK.getConfigListener()?.onConfigLoaded()
            listener.notifyListeners { it.onConfigLoaded() }
        }, 200L)
    }

    override fun storageName(): String = "custom_config_data"

    override fun getRemoteValue(key: String): BaseProxyBuilder? {
        // A missing reader or a null value for the key both yield null.
        return EwConfigSDK.getRemoteReader()?.getValue(key)?.let {
            RemoteValue(source = EwAnalyticsSDK.ValueSource.REMOTE, stringValue = it)
        }
    }
}
