// Publisher helper (sp_state_notifier library), obfuscated name of PersistentFlags with the member
// names callers use: f = checkAllSet, g = trySetFlags, h = reset; addFlag, removeFlag and hasFlag
// (any bit set) are the readable forms.
package com.ixtafen.sp_state_notifier

import android.content.Context

class a(context: Context, spName: String) : PersistentFlags(context, spName) {
    fun f(flag: Long, block: (() -> Unit)?) = checkAllSet(flag, block)

    fun g(flag: Long, block: (() -> Boolean)?) = trySetFlags(flag, block)

    fun h() = reset()

    fun addFlag(flags: Long) = addFlags(flags)

    fun removeFlag(flags: Long) = removeFlags(flags)

    fun hasFlag(flag: Long) = hasAnyFlag(flag)
}
