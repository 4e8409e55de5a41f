// Publisher helper (sp_state_notifier library), obfuscated in-memory flag set (LongFlagSet):
// c = add, d = remove, e = any bit set, f = all bits set (then runs the callback).
package com.ixtafen.sp_state_notifier.c;

import com.ixtafen.sp_state_notifier.flag.LongFlagSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class c_2 {
    private final LongFlagSet flags = new LongFlagSet();

    public void c(long flag) {
        flags.addFlag(flag);
    }

    public void d(long flag) {
        flags.removeFlag(flag);
    }

    public boolean e(long flag) {
        return flags.hasFlag(flag);
    }

    public boolean f(long flag, Function0<Unit> callback) {
        return flags.runIfSet(flag, callback);
    }
}
