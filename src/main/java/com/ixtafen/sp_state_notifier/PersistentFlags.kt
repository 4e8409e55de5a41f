/*
 * Keeps a bit mask in storage and exposes it as a StateCheck. hasState runs its block only when
 * every requested bit is set. noState reports whether all requested bits are still clear, and sets
 * them only when its block agrees.
 */
package com.ixtafen.sp_state_notifier

import android.content.Context
import com.ixtafen.shared_preferences.SpValue
import com.ixtafen.sp_state_notifier.flag.StateCheck

open class PersistentFlags(context: Context, spName: String, flags: Long = 0) : StateCheck<Number> {

    private val storage = SpValue(context, spName, flags)

    override fun hasState(flag: Number, block: (() -> Unit)?) = checkAllSet(flag.toLong(), block)

    override fun noState(flag: Number, block: (() -> Boolean)?) = trySetFlags(flag.toLong(), block)

    fun addFlags(flags: Long) {
        // OR keeps the bits already set, so a value of 0b0101 with flags 0b0011 becomes 0b0111.
        storage.value = storage.value or flags
    }

    fun removeFlags(flags: Long) {
        // Clears only the given bits, so 0b0111 with flags 0b0011 leaves 0b0100.
        storage.value = storage.value and flags.inv()
    }

    fun hasAnyFlag(flag: Long): Boolean = storage.value and flag != 0L

    fun checkAllSet(flag: Long, block: (() -> Unit)? = null): Boolean {
        // A flag of 0 always counts as all set, so the block runs; the same zero flag also makes
        // trySetFlags return true.
        val isAll = storage.value and flag == flag
        if (isAll) block?.invoke()
        return isAll
    }

    // Returns true when none of the flags are set yet; the flags are stored only if the block confirms it.
    fun trySetFlags(flag: Long, block: (() -> Boolean)? = null): Boolean {
        val ret = storage.value and flag == 0L
        if (ret && block != null && block()) {
            addFlags(flag)
        }
        return ret
    }

    fun reset() {
        storage.value = 0
    }

}
