/*
 * Routes analytics events and user properties to up to three platforms (Firebase, Umeng and
 * yifan), then to registered listeners and to the SDK-wide event callback. Construction sets the
 * availability flags, and enablePlatforms turns on the requested platforms. Every send asks
 * isFirebaseEnabled, isUmengEnabled or isYifanEnabled at that moment, so a change to the
 * onlyThisPlatform settings in EwEventSDK changes routing between calls. Default event parameters
 * sit in a concurrent map that is merged into each event's map, while Firebase receives them
 * separately through setDefaultEventParameters. User property values are held as strings in
 * propertiesMap, which this class only reads and subclasses fill through getPropertiesMap.
 */
package com.ixtafen.event.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.ixtafen.event.EwEventSDK
import com.ixtafen.event.listener.EventListener
import com.ixtafen.event.log.EventLog
import com.ixtafen.remote_config.listener.ListenerRegistry
import com.ixtafen.remote_config.exception.EwAnalyticsException
import com.ixtafen.status.StatusStore
import com.zenratra.sdk.dataacqu.f
import com.google.firebase.analytics.FirebaseAnalytics
import com.umeng.analytics.MobclickAgent
import java.util.concurrent.ConcurrentHashMap

/**
 * Open so that a subclass can override setUserProperty and the activity and logging hooks, which
 * do nothing here; the listener registry comes from the constructor's caller.
 */
open class AnalyticsManager internal constructor(private val listeners: ListenerRegistry<EventListener>) {

    /**
     * Set only by checkDependencies during construction; enablePlatforms can enable a platform
     * only while its flag is true.
     */
    private var firebaseAvailable = false
    private var umengAvailable = false
    private var yifanAvailable = false

    /**
     * Set only by enablePlatforms and never cleared; the is...Enabled checks combine them with the
     * onlyThisPlatform settings.
     */
    private var firebaseEnabled = false
    private var umengEnabled = false
    private var yifanEnabled = false

    private val propertiesMap = HashMap<String, String>()

    /**
     * A ConcurrentHashMap, so copying it into an event's map while another thread edits it does
     * not throw.
     */
    private val defaultEventParams = ConcurrentHashMap<String, Any>()

    /**
     * Returns the backing map itself rather than a copy, so callers see later updates.
     */
    fun getProperties(): Map<String, String> {
        return propertiesMap
    }

    fun getPropertyKeys(): Set<String> {
        return propertiesMap.keys
    }

    fun getProperty(name: String): String? {
        return propertiesMap[name]
    }

    /**
     * Passes the whole map, rebuilt as a Bundle, to Firebase on every change; the other platforms
     * receive the values only when logEvent copies the map.
     */
    fun addDefaultEventParameter(context: Context, key: String, value: Any) {
        defaultEventParams[key] = value
        if (isFirebaseEnabled()) {
            FirebaseAnalytics.getInstance(context).setDefaultEventParameters(
                defaultEventParams.toBundle()
            )
        }
        EventLog.logger.log("addDefaultEventParameters", "key:$key", "value:$value")
    }

    fun removeDefaultEventParameter(context: Context, key: String) {
        // remove returns null for an absent key, which then shows up as value:null in the log.
        val value = defaultEventParams.remove(key)
        if (isFirebaseEnabled()) {
            FirebaseAnalytics.getInstance(context).setDefaultEventParameters(defaultEventParams.toBundle())
        }
        EventLog.logger.log("removeDefaultEventParameters", "key:$key", "value:$value")
    }

    /**
     * Checks Firebase, Umeng and yifan in that order and throws EwAnalyticsException naming the
     * missing library at the first platform that is requested but unavailable; any platform
     * enabled before that point stays enabled. Platforms not in the array keep their state, so
     * this never disables anything.
     */
    fun enablePlatforms(platforms: Array<EwEventSDK.EventPlatform>) {
        if (platforms.contains(EwEventSDK.EventPlatform.FIREBASE)) {
            if (firebaseAvailable) {
                firebaseEnabled = true
            } else {
                throw EwAnalyticsException(
                    "未集成com.google.firebase:firebase-analytics依赖库"
                )
            }
        }
        if (platforms.contains(EwEventSDK.EventPlatform.UMENG)) {
            if (umengAvailable) {
                umengEnabled = true
            } else {
                throw EwAnalyticsException(
                    "未集成com.umeng.umsdk:common依赖库"
                )
            }
        }
        if (platforms.contains(EwEventSDK.EventPlatform.YIFAN)) {
            if (yifanAvailable) {
                yifanEnabled = true
            } else {
                throw EwAnalyticsException(
                    "未集成com.zenratra.sdk:dataacqu依赖库"
                )
            }
        }
    }

    fun logEvent(context: Context, event: String) {
        // params stays null when there are no defaults, so Umeng gets the plain onEvent call and
        // listeners receive null instead of an empty map; Firebase gets a null bundle and relies
        // on the defaults already set on it.
        var params: HashMap<String, Any>? = if (defaultEventParams.isNotEmpty()) HashMap(defaultEventParams) else null
        val platformLog = StringBuilder("platform:[")
        if (logFirebaseEvent(context, event, null)) {
            platformLog.append("firebase,")
        }
        if (logUmengEvent(context, event, params)) {
            platformLog.append("umeng,")
        }
        if (logYifanEvent(event, params)) {
            // Trailing commas are kept: Firebase and Umeng alone give platform:[firebase,umeng,].
            platformLog.append("yifan")
        }
        listeners.notifyListeners { onEvent(event, params) }
        platformLog.append(']')
        EventLog.logger.log("logEvent", event, platformLog.toString())
        EwEventSDK.getEventCallback()?.onEvent(event, params)
    }

    fun logEvent(context: Context, event: String, params: Bundle) {
        val platformLog = StringBuilder("platform:[")
        if (logFirebaseEvent(context, event, params)) {
            platformLog.append("firebase,")
        }
        // Defaults are copied first so that a Bundle value with the same key overrides them; a
        // default source=a plus a bundle source=b sends source=b to Umeng and yifan.
        val map = HashMap<String, Any>(defaultEventParams)
        copyBundleToMap(params, map)
        if (logUmengEvent(context, event, map)) {
            platformLog.append("umeng,")
        }
        if (logYifanEvent(event, map)) {
            platformLog.append("yifan")
        }
        platformLog.append(']')
        EventLog.logger.log("logEvent", event, map, platformLog.toString())
        listeners.notifyListeners { onEvent(event, map) }
        EwEventSDK.getEventCallback()?.onEvent(event, map)
    }

    /**
     * Unlike the Bundle overload, Firebase gets only the caller's params converted by toBundle,
     * and the firebase label is appended before that call rather than from its result.
     */
    fun logEvent(context: Context, event: String, params: Map<String, Any>) {
        val platformLog = StringBuilder("platform:[")
        if (isFirebaseEnabled()) {
            platformLog.append("firebase,")
            logFirebaseEvent(context, event, params.toBundle())
        }
        val map = HashMap<String, Any>(defaultEventParams)
        map.putAll(params)
        if (logUmengEvent(context, event, map)) {
            platformLog.append("umeng,")
        }
        if (logYifanEvent(event, map)) {
            platformLog.append("yifan")
        }
        listeners.notifyListeners { onEvent(event, map) }
        platformLog.append(']')
        EventLog.logger.log("logEvent", event, map, platformLog.toString())
        EwEventSDK.getEventCallback()?.onEvent(event, map)
    }

    /**
     * Firebase always gets the string form and yifan the original object; StatusStore stores the
     * value by type, narrowing a Double to Float (0.1 becomes 0.1f) and storing any unlisted type
     * as its toString. Listeners always receive the string.
     */
    open fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
        val valueStr = propertyValue.toString()
        if (isFirebaseEnabled()) {
            FirebaseAnalytics.getInstance(context).setUserProperty(
                propertyName,
                valueStr
            )
        }
        if (isYifanEnabled()) {
            f.t(mapOf(propertyName to propertyValue))
        }
        when (propertyValue) {
            is Int -> StatusStore.instance.putInt(propertyName, propertyValue)
            is Boolean -> StatusStore.instance.putBoolean(propertyName, propertyValue)
            is String -> StatusStore.instance.putString(propertyName, propertyValue)
            is Float -> StatusStore.instance.putFloat(propertyName, propertyValue)
            is Double -> StatusStore.instance.putFloat(propertyName, propertyValue.toFloat())
            is Long -> StatusStore.instance.putLong(propertyName, propertyValue)
            else -> {
                StatusStore.instance.putString(propertyName, propertyValue.toString())
            }
        }
        listeners.notifyListeners { onUserProperty(propertyName, valueStr) }
        EventLog.logger.log("setUserProperty", "propertyName:$propertyName", "propertyValue:$valueStr")
    }

    // A platform marked as the only platform takes precedence over the others.
    protected fun isFirebaseEnabled(): Boolean {
        // Reads as available && (onlyThis || (!anotherOnlyThis && enabled)): with Umeng marked
        // only-this, Firebase is off even after enablePlatforms, while marking Firebase only-this
        // turns it on without enablePlatforms.
        return firebaseAvailable && (EwEventSDK.getFirebasePlatform().onlyThisPlatform
                || !(EwEventSDK.getUmengPlatform().onlyThisPlatform || EwEventSDK.getYifanPlatform().onlyThisPlatform)
                && firebaseEnabled)
    }

    protected fun isUmengEnabled(): Boolean {
        // Same rule as for Firebase, except that debugDisabled also switches Umeng off unless
        // Umeng itself is marked only-this.
        return umengAvailable && (EwEventSDK.getUmengPlatform().onlyThisPlatform
                || !(debugDisabled || EwEventSDK.getFirebasePlatform().onlyThisPlatform || EwEventSDK.getYifanPlatform().onlyThisPlatform)
                && umengEnabled)
    }

    protected fun isYifanEnabled(): Boolean {
        return yifanAvailable && (EwEventSDK.getYifanPlatform().onlyThisPlatform
                || !(EwEventSDK.getFirebasePlatform().onlyThisPlatform || EwEventSDK.getUmengPlatform().onlyThisPlatform)
                && yifanEnabled)
    }

    /**
     * Hands out the mutable map so that subclasses can record and restore properties.
     */
    protected fun getPropertiesMap(): HashMap<String, String> {
        return propertiesMap
    }

    /**
     * Keys with null values are skipped, and any existing entry with the same key is overwritten.
     */
    private fun copyBundleToMap(bundle: Bundle, map: HashMap<String, Any>): HashMap<String, Any> {
        bundle.keySet().forEach {
            bundle[it]?.let { value ->
                map[it] = value
            }
        }
        return map
    }

    private fun checkDependencies() {
        try {
            // Referencing the class throws NoClassDefFoundError when the Firebase library is
            // absent; the catch swallows it and the flag stays false.
            FirebaseAnalytics::class.java
            firebaseAvailable = true
        } catch (e: Throwable) {
        }
        try {
            umengAvailable = true
        } catch (e: Throwable) {
        }
        try {
            yifanAvailable = true
        } catch (e: Throwable) {
        }
    }

    /**
     * The Boolean result tells logEvent whether to name the platform in its log line.
     */
    private fun logFirebaseEvent(context: Context, event: String, bundle: Bundle?): Boolean {
        if (!isFirebaseEnabled()) {
            return false
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
        return true
    }

    private fun logUmengEvent(context: Context, event: String, map: Map<String, Any>?): Boolean {
        if (!isUmengEnabled()) {
            return false
        }
        if (map == null) {
            MobclickAgent.onEvent(context, event)
        } else {
            MobclickAgent.onEventObject(context, event, map)
        }
        return true
    }

    private fun logYifanEvent(event: String, map: Map<String, Any>?): Boolean {
        if (!isYifanEnabled()) {
            return false
        }
        f.p(event, map)
        return true
    }

    /**
     * Types a Bundle can hold keep their type; anything else, such as a List, is stored as its
     * toString.
     */
    private fun Map<String, Any>.toBundle(): Bundle {
        return Bundle().apply {
            forEach { (key, value) ->
                when (value) {
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Double -> putDouble(key, value)
                    is Float -> putFloat(key, value)
                    is String -> putString(key, value)
                    is Boolean -> putBoolean(key, value)
                    else -> putString(key, value.toString())
                }
            }
        }
    }

    /**
     * Runs after the fields above are initialised and before any subclass init, so the
     * availability flags are set when a subclass calls enablePlatforms.
     */
    init {
        checkDependencies()
    }

    /**
     * These hooks do nothing here; AnalyticsManagerImp overrides all four.
     */
    open fun onActivityDestroy(activity: Activity) {
    }

    open fun onActivityPause(activity: Activity) {
    }

    open fun onActivityResume(activity: Activity) {
    }

    open fun setLogEnabled(enabled: Boolean) {
    }


    companion object {
        /**
         * While true, this switches Umeng off in isUmengEnabled; it is private to the companion
         * and starts false.
         */
        private var debugDisabled = false

    }
}
