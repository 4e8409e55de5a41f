/*
 * Provides typed config reads on top of one backing platform, chosen once from an integer type
 * when the object is built. Subclasses supply fetchRemoteValue. Each getter sends it the key with
 * the default turned into a string. The getter then either returns the default or converts the
 * fetched value. The companion reads a debug flag once and can supply per-key override values.
 */
package com.ixtafen.config.core

import com.ixtafen.config.platform.CustomPlatform
import com.ixtafen.config.platform.DefaultPlatform
import com.ixtafen.config.platform.IxtafenPlatform
import com.ixtafen.config.platform.LocalPlatform
import com.ixtafen.config.platform.Platform
import com.ixtafen.config.platform.UmengPlatform
import com.ixtafen.config.platform.YifanPlatform
import com.ixtafen.config.util.PlatformChecker
import com.ixtafen.config.util.PropertyUtil
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.value.BaseConfigValue
import com.ixtafen.remote_config.value.ConfigValue
import com.ixtafen.remote_config.value.StringConfigValue

abstract class DataManager(type: Int) {

    // Falls back to type 6 when the requested platform is not available
    private val sourceType = if (type.let {
            when(it) {
                1 -> !PlatformChecker.isLocalPlatformSupported()
                2 -> !PlatformChecker.isUmengPlatformSupported()
                3 -> !PlatformChecker.isYifanPlatformSupported()
                else -> false
            }
        }) {
        6
    } else {
        type
    }
    /**
     * Type 6 and any unlisted type get DefaultPlatform, so getPlatformType can differ from
     * getSourceType.
     */
    private val platform: Platform = when(sourceType) {
        4 -> CustomPlatform()
        1 -> LocalPlatform()
        2 -> UmengPlatform()
        3 -> YifanPlatform()
        5 -> IxtafenPlatform()
        else -> DefaultPlatform()
    }

    fun getStringValue(key: String, defaultValue: String): String {
        return resolveValue(key, defaultValue) { it.asString() }
    }

    fun getIntValue(key: String, defaultValue: Int): Int {
        return resolveValue(key, defaultValue) { it.asInt() }
    }

    fun getFloatValue(key: String, defaultValue: Float): Float {
        return resolveValue(key, defaultValue) { it.asFloat() }
    }

    fun getLongValue(key: String, defaultValue: Long): Long {
        return resolveValue(key, defaultValue) { it.asLong() }
    }

    fun getDoubleValue(key: String, defaultValue: Double): Double {
        return resolveValue(key, defaultValue) { it.asDouble() }
    }

    fun getBooleanValue(key: String, defaultValue: Boolean): Boolean {
        return resolveValue(key, defaultValue) { it.asBoolean() }
    }

    fun getSourceType(): Int = sourceType

    fun getPlatformType(): Int = platform.getType()

    protected fun getPlatform(): Platform = platform

    abstract fun fetchRemoteValue(key: String, fallback: String): ConfigValue

    private inline fun <T> resolveValue(key: String, fallback: T, extractor: (ConfigValue) -> T): T {
        val value = fetchRemoteValue(key, fallback.toString())
        // A STATIC-sourced value returns the caller's default without any conversion.
        if (value.getSource() == EwAnalyticsSDK.ValueSource.STATIC) {
            return fallback
        }

        // A failed conversion returns the default. For example, if getIntValue("k", 3) fetches a
        // value whose asInt throws, the result is 3.
        return try {
            extractor(value)
        } catch (e: Exception) {
            fallback
        }
    }

    companion object {

        /**
         * Read once when the companion initialises, so later changes to this property are not
         * seen.
         */
        private val debugEnabled: Boolean =
            PropertyUtil.getBoolean("debug.ewanalytics.config")

        fun getDebugOverride(key: String): BaseConfigValue? {
            if (!debugEnabled) return null

            val debugKey = "debug.ewanalytics.config.$key"
            val overrideValue = PropertyUtil.getString(debugKey) ?: return null
            // The override is tagged REMOTE so that resolveValue converts it instead of returning
            // the default.
            return StringConfigValue(EwAnalyticsSDK.ValueSource.REMOTE, overrideValue)
        }
    }
}
