/*
 * Drives Umeng remote config with auto-update on and reports loading through a flag kept in shared
 * preferences. With the flag set (its default is true below SDK 22), initialize posts the loaded
 * callbacks at once with whatever values Umeng already holds; otherwise it waits until an
 * activation sets the flag and then notifies. Each completed fetch is activated, and each
 * activation marks params loaded. Lookups try a ConfigCore built from the ew_extra_config value
 * before asking Umeng for the key directly.
 */
package com.ixtafen.config.platform

import android.app.Application
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.b.ConfigObserver
import com.ixtafen.config.c.Logger
import com.ixtafen.config.core.ConfigCore
import com.ixtafen.config.util.AndroidVersion
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.d.ListenerRegistry
import com.ixtafen.remote_config.e.TaskRunner
import com.ixtafen.remote_config.f.BaseProxyBuilder
import com.ixtafen.remote_config.f.RemoteValue
import com.ixtafen.remote_config.shared_preferences.SharedPrefs
import com.umeng.cconfig.RemoteConfigSettings
import com.umeng.cconfig.UMRemoteConfig
import com.umeng.cconfig.listener.OnConfigStatusChangedListener

internal class UmengPlatform: BasePlatform() {
    private var configCore: ConfigCore? = null

    override fun initialize(application: Application, listener: ListenerRegistry<ConfigObserver>) {
        super.initialize(application, listener)
        Logger.instance.log("initialize YiFan Remote Config")
        val umConfig = UMRemoteConfig.getInstance()
        umConfig.init(application)
        umConfig.setConfigSettings(
            RemoteConfigSettings.Builder()
                .setAutoUpdateModeEnabled(true)
                .build()
        )
        val preferences = SharedPrefs.instance.getPreferences(application)
        val config = this
        // For example, on SDK 30 at first launch the flag is false, so status stays 1 until
        // onActiveComplete, whereas on later launches, or on SDK 21 where the default is true,
        // this branch notifies straight away.
        if (preferences.getBoolean("initializedUmeng", AndroidVersion.instance.sdkInt() < 22)) {
            setStatus(1)
            umConfig.activeFetchConfig()
            TaskRunner.instance.post{
                config.setStatus(2)
                config.markParamsLoaded()
                Logger.instance.log("onParamsLoaded")
                EwAnalyticsSDK.instance.analyticsListener?.onConfigLoaded()
                listener.notifyListeners { it.onConfigLoaded() }
                EwConfigSDK.getConfigListener()?.onConfigLoaded()
            }
        } else {
            setStatus(1)
        }
        umConfig.setOnNewConfigfecthed(object: OnConfigStatusChangedListener {
            override fun onFetchComplete() {
                umConfig.activeFetchConfig()
                Logger.instance.log("Umeng Remote Config Fetch Complete!")
            }

            override fun onActiveComplete() {
                config.markParamsLoaded()
                // The flag is written before posting, so once it is set, later activations only
                // mark params loaded and log without notifying again.
                if (!preferences.getBoolean("initializedUmeng", AndroidVersion.instance.sdkInt() < 22)) {
                    val editor = preferences.getEditor()
                    editor.putBoolean("initializedUmeng", true)
                    editor.apply()
                    TaskRunner.instance.post {
                        config.setStatus(2)
                        Logger.instance.log("onParamsLoaded")
                        EwAnalyticsSDK.instance.analyticsListener?.onConfigLoaded()
                        listener.notifyListeners { it.onConfigLoaded() }
                        EwConfigSDK.getConfigListener()?.onConfigLoaded()
                    }
                }
                Logger.instance.log("initialize Umeng Remote Config Success!")
            }
        })
        // The lambda is handed to ConfigCore and yields an empty string when Umeng has no
        // ew_extra_config value.
        configCore = ConfigCore(application) {
            UMRemoteConfig.getInstance()?.getConfigValue("ew_extra_config") ?: ""
        }
    }

    override fun storageName(): String = "umeng_config_data"

    override fun getRemoteValue(key: String): BaseProxyBuilder? {
        var value = configCore?.getValue(key)
        // Keys that ConfigCore does not resolve, or any key looked up before initialize has built
        // it, fall back to Umeng's own value for that key.
        if (value == null) {
            value = UMRemoteConfig.getInstance()?.getConfigValue(key)?.let {
                RemoteValue(source = EwAnalyticsSDK.ValueSource.REMOTE, stringValue = it)
            }
        }
        return value
    }
}
