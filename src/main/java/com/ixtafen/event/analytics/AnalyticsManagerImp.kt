/*
 * Extends AnalyticsManager with persistence of user properties and timing per screen. Construction
 * enables the requested platforms and restores properties saved as JSON under properties_map. It
 * then starts the yifan SDK when that platform is enabled and posts the app-open work once yifan
 * reports either outcome; without yifan, that work is posted at once. Resume records a start time
 * per activity class name and pause turns it into an ew_screen event, so a pause logs something
 * only after a resume of the same class.
 */
package com.ixtafen.event.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import com.ixtafen.event.EwEventSDK
import com.ixtafen.event.listener.EventListener
import com.ixtafen.event.log.EventLog
import com.ixtafen.event.config.SdkConfig
import com.ixtafen.remote_config.listener.ListenerRegistry
import com.ixtafen.remote_config.util.AppVersion
import com.ixtafen.remote_config.util.TaskRunner
import com.ixtafen.remote_config.shared_preferences.SharedPrefs
import com.ixtafen.status.StatusStore
import com.zenratra.sdk.dataacqu.f
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import org.json.JSONObject

internal class AnalyticsManagerImp(context: Application, analyticsPlatforms: Array<EwEventSDK.EventPlatform>, listeners: ListenerRegistry<EventListener>) : AnalyticsManager(listeners) {

    /**
     * Keyed by simple class name, so two live instances of one activity class share an entry and
     * the later resume overwrites the start time.
     */
    private val screenStartTimes = HashMap<String, Long>()  // 界面启动时间。
    /**
     * Mirrors propertiesMap and is serialised whole into SharedPrefs on each change.
     */
    private val propertiesJson: JSONObject
    /**
     * Runs on TaskRunner. ew_first_version is written only while absent, and because restored
     * properties are loaded first, it keeps the first version ever recorded.
     */
    private fun initEvent(context: Context) {
        TaskRunner.instance.post {
            if (!getPropertiesMap().containsKey("ew_first_version")) {
                setUserProperty(context, "ew_first_version", AppVersion.instance.version())
            }
            logEvent(context, "ew_app_open")
        }
    }

    override fun onActivityDestroy(activity: Activity) {
        EventLog.logger.log("onDestroy", activity::class.java.simpleName)
        if (isYifanEnabled()) {
            f.i()
        }
    }

    override fun onActivityPause(activity: Activity) {
        val screen = activity::class.java.simpleName
        val log = EventLog.logger
        log.log("onPause", activity::class.java.simpleName)
        if (isUmengEnabled()) {
            MobclickAgent.onPause(activity)
        }
        if (isYifanEnabled()) {
            f.j()
        }
        // No start time means there was no matching resume, so nothing is logged; removing the
        // entry stops a second pause from reusing it.
        val startTime = screenStartTimes[screen] ?: return
        screenStartTimes.remove(screen)

        // Integer division truncates to whole seconds: 4999 ms gives 4 and is dropped, while 5000
        // ms gives 5 and is sent.
        val useTime = ((System.currentTimeMillis() - startTime).toInt()) / 1000
        if (useTime in 5..10800) {    // 单次使用时间小于5秒不统计，超过3小时的也不统计。
            logEvent(activity, "ew_screen", mapOf("use_time" to useTime, "view" to screen))
        }
    }

    override fun onActivityResume(activity: Activity) {
        val screen = activity::class.java.simpleName
        EventLog.logger.log("onResume", activity::class.java.simpleName)
        if (isUmengEnabled()) {
            MobclickAgent.onResume(activity)
        }
        if (isYifanEnabled()) {
            f.k()
        }
        screenStartTimes[screen] = System.currentTimeMillis()
    }

    override fun setLogEnabled(enabled: Boolean) {
        if (isYifanEnabled()) {
            f.l(enabled)
        }
        if (isUmengEnabled()) {
            UMConfigure.setLogEnabled(enabled)
        }
    }

    override fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
        // 更新本地记录的用户属性。
        val stringValue = propertyValue.toString()
        // Only a changed string value rewrites storage, but super runs every time, so the
        // platforms and StatusStore still receive repeated values.
        if (stringValue != getPropertiesMap()[propertyName]) {
            getPropertiesMap()[propertyName] = stringValue
            propertiesJson.put(propertyName, stringValue)
            val json = propertiesJson.toString()
            SharedPrefs.instance.putString(context, "properties_map", json)
        }

        super.setUserProperty(context, propertyName, propertyValue)
    }

    init {
        // Must run first so that the is...Enabled checks below see the requested platforms.
        enablePlatforms(analyticsPlatforms)
        val propsStr = SharedPrefs.instance.getPreferences(context).getString("properties_map", "{}")
        var json: JSONObject
        // Malformed stored JSON falls back to an empty object, which drops the saved properties
        // instead of failing construction.
        try {
            json = JSONObject(propsStr)
        } catch (e: Exception) {
            json = JSONObject()
        }
        propertiesJson = json
        json.keys().forEach {
            getPropertiesMap()[it] = json.optString(it)
        }
        if (isYifanEnabled()) {
            // Both callbacks call initEvent, so ew_app_open is logged whether or not yifan starts.
            f.d(context, object : com.zenratra.sdk.dataacqu.h.a_2() {
                override fun a(s: String?) {
                    EventLog.logger.log("YFDataAgent---onInitFailed")
                    initEvent(context)
                }

                override fun onInitSuccess() {
                    EventLog.logger.log("YFDataAgent---onInitSuccess")
                    initEvent(context)
                }
            })
        } else {
            initEvent(context)
        }
        // For SDK versions below 40, every restored property is also copied into StatusStore as a
        // string.
        if (SdkConfig.instance.sdkVersion() < 40) {
            getPropertiesMap().forEach {
                StatusStore.instance.putString(it.key, it.value)
            }
        }
        SdkConfig.instance.setup(context)
    }
}
