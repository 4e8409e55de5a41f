// Stand-in for the publisher's remote-config SDK: there is no config server, so every read answers
// the default that the caller passes in, unless the host sets the system property ixtafen.config.<key>
// for an int value (the start command does, for the pack feed's versions). getConfig(), i() and
// getInstance() are the names the code uses for the config reader.
package com.ixtafen.config

object EwConfigSDK {
    /** A config entry with no remote value; f() gives its text. */
    class Value {
        fun f(): String = ""
    }

    fun getBooleanValue(key: String, defValue: Boolean): Boolean = defValue

    fun getIntValue(key: String, defValue: Int): Int = Integer.getInteger("ixtafen.config.$key", defValue)

    operator fun get(key: String): Value = Value()

    @JvmStatic
    fun getConfig(): EwConfigSDK = this

    @JvmStatic
    fun i(): EwConfigSDK = this

    @JvmStatic
    fun getInstance(): EwConfigSDK = this
}
