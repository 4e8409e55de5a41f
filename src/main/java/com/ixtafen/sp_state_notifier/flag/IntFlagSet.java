package com.ixtafen.sp_state_notifier.flag;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class IntFlagSet implements StateCheck {
    private int flags;

    @Override
    public boolean hasState(Number key, Function0 callback) {
        return runIfSet(key.intValue(), callback);
    }

    public Integer getFlags() {
        return flags;
    }

    public void addFlag(int flag) {
        flags = flag | flags;
    }

    /**
     * True when any bit matches, while runIfSet needs all of them.
     */
    public boolean hasFlag(int flag) {
        return (flag & flags) != 0;
    }

    // Invokes the callback when every bit of the flag is set
    public boolean runIfSet(int flag, Function0<Unit> callback) {
        // A zero flag always counts as set, so the callback runs.
        boolean allSet = (flags & flag) == flag;
        if (allSet && callback != null) {
            callback.invoke();
        }
        return allSet;
    }

    // Sets the flag when none of its bits is set and the callback agrees
    public boolean setIfUnset(int flag, Function0<Boolean> callback) {
        boolean noneSet = (flags & flag) == 0;
        // The return value reports the check, not whether flags changed. False from the callback
        // leaves flags as they are.
        if (noneSet && callback != null && callback.invoke().booleanValue()) {
            addFlag(flag);
        }
        return noneSet;
    }

    @Override
    public boolean noState(Number key, Function0 callback) {
        return setIfUnset(key.intValue(), callback);
    }
}
