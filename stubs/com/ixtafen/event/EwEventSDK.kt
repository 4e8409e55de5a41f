// Stand-in for the publisher's analytics SDK: events, default event parameters and user properties
// are accepted and sent nowhere. All the getters the code uses return the one event logger;
// n, m and l are the activity resume, pause and destroy hooks.
package com.ixtafen.event

import android.app.Activity
import android.content.Context

object EwEventSDK {
    class EventLogger {
        fun logEvent(context: Context?, event: String, params: Map<String, Any?>?) {
        }

        fun addDefaultEventParameters(context: Context?, key: String, value: Any?) {
        }

        fun removeDefaultEventParameters(context: Context?, key: String) {
        }

        fun setUserProperty(context: Context?, key: String, value: Any?) {
        }
    }

    private val logger = EventLogger()

    @JvmStatic
    fun getEventLogger() = logger

    @JvmStatic
    fun eventTracker() = logger

    @JvmStatic
    fun f() = logger

    @JvmStatic
    fun getInstance() = logger

    @JvmStatic
    fun getEventPlatform() = logger

    @JvmStatic
    fun getLogEventPlatform() = logger

    @JvmStatic
    fun getDefaultParamsPlatform() = logger

    @JvmStatic
    fun setProperty(context: Context?, key: String, value: Any?) = logger.addDefaultEventParameters(context, key, value)

    @JvmStatic
    fun removeProperty(context: Context?, key: String) = logger.removeDefaultEventParameters(context, key)

    @JvmStatic
    fun n(activity: Activity) {
    }

    @JvmStatic
    fun m(activity: Activity) {
    }

    @JvmStatic
    fun l(activity: Activity) {
    }
}
