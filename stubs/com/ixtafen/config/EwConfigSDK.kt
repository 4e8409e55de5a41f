// Stand-in for the publisher's remote-config SDK: there is no config server, so every read answers
// the default that the caller passes in. getConfig(), i(), getInstance() and getRemoteConfig() are
// the names the code uses for the config reader; e and d are its static int and boolean reads.
package com.ixtafen.config

object EwConfigSDK {
    /** A config entry with no remote value; f() gives its text. */
    class Value {
        fun f(): String = ""
    }

    fun getBooleanValue(key: String, defValue: Boolean): Boolean = defValue

    fun getIntValue(key: String, defValue: Int): Int = defValue

    operator fun get(key: String): Value = Value()

    @JvmStatic
    fun getConfig(): EwConfigSDK = this

    @JvmStatic
    fun i(): EwConfigSDK = this

    @JvmStatic
    fun getInstance(): EwConfigSDK = this

    @JvmStatic
    fun getRemoteConfig(): EwConfigSDK = this

    @JvmStatic
    fun e(key: String, defValue: Int): Int = defValue

    @JvmStatic
    fun d(key: String, defValue: Boolean): Boolean = defValue
}
