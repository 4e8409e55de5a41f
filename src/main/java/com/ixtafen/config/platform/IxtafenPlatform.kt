/*
 * Loads key-value config in the background: a cached JSON file in the app's ew_config folder is
 * parsed first, then a freshly fetched JSON object overwrites the cache and is parsed on top. The
 * parser pushes each parsed pair into putParsedValue, and getRemoteValue reads back from that same
 * parser. Status is set to 1 when loading starts and to 2 in a posted task together with the
 * loaded callbacks. Writes through setValue are dropped and readBoolean always returns null.
 */
package com.ixtafen.config.platform

import android.app.Application
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.b.ConfigObserver
import com.ixtafen.config.c.Logger
import com.ixtafen.config.util.IxtafenParse
import com.ixtafen.config.util.FileUtils
import com.ixtafen.config.util.HttpUtil
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.d.ListenerRegistry
import com.ixtafen.remote_config.e.TaskRunner
import com.ixtafen.remote_config.f.BaseProxyBuilder
import com.ixtafen.remote_config.f.ConfigValue
import org.json.JSONObject
import java.io.File

internal class IxtafenPlatform: PlatformBase() {
    /**
     * The listener is set once here, so every parseJson call, cached or remote, feeds
     * putParsedValue.
     */
    private val parser = IxtafenParse().apply {
        setValueListener { key, value ->
            putParsedValue(key, value)
        }
    }

    override fun initialize(application: Application, listener: ListenerRegistry<ConfigObserver>) {
        super.initialize(application, listener)
        Logger.instance.log("initialize Ixtafen Remote Config")

        val file = File(application.filesDir, "ew_config")
        if (!file.exists()) file.mkdirs()

        setStatus(1)
        val config = this
        // File and network work runs on a new thread so initialize returns at once.
        Thread {
            loadConfigFileAndRemote(file, config, listener)
        }.start()
    }

    // Parses the cached config first, then fetches the remote one and caches it
    private fun loadConfigFileAndRemote(
        dir: File,
        config: IxtafenPlatform,
        listener: ListenerRegistry<ConfigObserver>,
    ) {
        val file = File(dir, "remote_config.json")
        if (file.exists()) {
            FileUtils.read(file)?.let {
                // A cache file that fails to read or to parse is skipped, and the remote fetch
                // still goes ahead.
                try {
                    val configJson = JSONObject(it)
                    config.parser.parseJson(configJson)
                } catch (_: Exception) {
                }
            }
        }

        // A null response returns here, so status stays 1 and no loaded callback fires, while an
        // empty object skips caching and parsing but still notifies.
        val configJson = HttpUtil.instance.fetchJson("") ?: return
        if (configJson.length() > 0) {
            FileUtils.write(configJson.toString(), file)
            try {
                config.parser.parseJson(configJson)
            } catch (_: Exception) {
            }
        }
        Logger.instance.log("initialize Ixtafen Json File Remote Config Success!")
        TaskRunner.instance.post {
            config.setStatus(2)
            Logger.instance.log("onParamsLoaded")
            EwAnalyticsSDK.instance.analyticsListener?.onConfigLoaded()
            EwConfigSDK.getConfigListener()?.onConfigLoaded()
            listener.notifyListeners { it.onConfigLoaded() }
        }
    }

    override fun storageName(): String = "ixtafen_config_data"

    override fun readBoolean(key: String): Boolean? = null

    override fun getRemoteValue(key: String): BaseProxyBuilder? {
        return parser.getValue(key)
    }

    override fun setValue(key: String, value: ConfigValue, save: Boolean) {}
}
