// Publisher helper (transmit library): carries flags and extras between the app's screens.
// A screen queues "send" data; startActivity hands it to the started screen, and finish hands it
// back as the result. Data queued with keep = true stays queued (it travels on, and back with the
// result); data queued with keep = false goes only with the next start. A started screen reads what
// it got with received*; its own send data starts as the kept part of that. When a screen it started
// returns (result, or brought back by startSingleActivity), the returned data becomes its received
// data, the kept part joins its send data, and handleActivityReceivedParam() runs.
package com.ixtafen.transmit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class TransmitActivity : AppCompatActivity() {
    private companion object {
        const val REQUEST_CODE = 10086
        const val FLAGS = "transmit.flags"
        const val ONCE_FLAGS = "transmit.once_flags"
        const val ONCE_KEYS = "transmit.once_keys"
    }

    private var received = Bundle()
    private val sendData = Bundle()
    private val onceKeys = HashSet<String>()
    private var sendFlags = 0
    private var onceFlags = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        receive(intent?.extras)
        super.onCreate(savedInstanceState)
    }

    private fun receive(extras: Bundle?) {
        received = Bundle(extras ?: Bundle())
        val kept = Bundle(received)
        received.getStringArrayList(ONCE_KEYS)?.forEach { kept.remove(it) }
        listOf(FLAGS, ONCE_FLAGS, ONCE_KEYS).forEach { kept.remove(it) }
        sendData.putAll(kept)
        onceKeys.removeAll(kept.keySet())
        val keptFlags = received.getInt(FLAGS) and received.getInt(ONCE_FLAGS).inv()
        sendFlags = sendFlags or keptFlags
        onceFlags = onceFlags and keptFlags.inv()
    }

    private fun payload() = Bundle(sendData).apply {
        putInt(FLAGS, sendFlags)
        putInt(ONCE_FLAGS, onceFlags)
        putStringArrayList(ONCE_KEYS, ArrayList(onceKeys))
    }

    private fun dropOnceData() {
        onceKeys.forEach { sendData.remove(it) }
        onceKeys.clear()
        sendFlags = sendFlags and onceFlags.inv()
        onceFlags = 0
    }

    private fun queued(key: String, keep: Boolean) {
        if (keep) onceKeys.remove(key) else onceKeys.add(key)
    }

    fun addSendFlag(flag: Int, keep: Boolean = false) {
        sendFlags = sendFlags or flag
        onceFlags = if (keep) onceFlags and flag.inv() else onceFlags or flag
    }

    fun addSendExtra(key: String, keep: Boolean, booleanValue: Boolean? = null, intValue: Int? = null,
                     longValue: Long? = null, stringValue: String? = null, longArrayValue: LongArray? = null) {
        when {
            booleanValue != null -> sendData.putBoolean(key, booleanValue)
            intValue != null -> sendData.putInt(key, intValue)
            longValue != null -> sendData.putLong(key, longValue)
            stringValue != null -> sendData.putString(key, stringValue)
            longArrayValue != null -> sendData.putLongArray(key, longArrayValue)
            else -> return
        }
        queued(key, keep)
    }

    /** Appends longValue to the long array queued under key. */
    fun addSendExtraToArray(key: String, keep: Boolean, booleanValue: Boolean? = null, intValue: Int? = null,
                            longValue: Long? = null, stringValue: String? = null, longArrayValue: LongArray? = null) {
        val value = longValue ?: return
        sendData.putLongArray(key, (sendData.getLongArray(key) ?: LongArray(0)) + value)
        queued(key, keep)
    }

    fun getSendLong(key: String): Long? = sendData.get(key) as? Long

    fun removeSendExtra(key: String) {
        sendData.remove(key)
        onceKeys.remove(key)
    }

    fun clearSendData() {
        sendData.clear()
        onceKeys.clear()
        sendFlags = 0
        onceFlags = 0
    }

    fun receivedFlag(flag: Int): Boolean = received.getInt(FLAGS) and flag != 0

    fun receivedLong(key: String): Long? = received.get(key) as? Long

    fun receivedLongArray(key: String): LongArray = received.getLongArray(key) ?: LongArray(0)

    /** Starts cls with the send data; with forResult its send data comes back when it finishes. */
    fun startActivity(cls: Class<*>, forResult: Boolean = true) {
        start(Intent(this, cls), forResult)
    }

    /** Like startActivity, but brings back an instance of cls that is already open, closing the screens above it. */
    fun startSingleActivity(cls: Class<*>, forResult: Boolean) {
        start(Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP), forResult)
    }

    private fun start(intent: Intent, forResult: Boolean) {
        intent.putExtras(payload())
        if (forResult) startActivityForResult(intent, REQUEST_CODE) else startActivity(intent)
        dropOnceData()
    }

    /** Called when a started screen has returned its data. */
    protected open fun handleActivityReceivedParam() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data?.extras != null) {
            receive(data.extras)
            handleActivityReceivedParam()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.extras != null) {
            receive(intent.extras)
            handleActivityReceivedParam()
        }
    }

    /** Finishes with the send data as the result. */
    override fun finish() {
        setResult(Activity.RESULT_OK, Intent().putExtras(payload()))
        super.finish()
    }

    /** Finishes without handing any data back. */
    fun justFinish() {
        super.finish()
    }
}
