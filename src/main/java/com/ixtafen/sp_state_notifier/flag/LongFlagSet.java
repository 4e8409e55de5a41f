/*
 * Keeps bit flags in one long field and answers StateCheck queries by turning any Number key into
 * a long mask. runIfSet fires its callback only when all bits of the mask are set. setIfUnset adds
 * the mask only when none of its bits is set and a supplied callback returns true.
 */
package com.ixtafen.sp_state_notifier.flag;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LongFlagSet implements StateCheck {
    private long flags;

    @Override
    public boolean hasState(Number key, Function0 callback) {
        return runIfSet(key.longValue(), callback);
    }

    public void addFlag(long flag) {
        flags = flag | flags;
    }

    public void removeFlag(long flag) {
        flags = ~flag & flags;
    }

    public boolean hasFlag(long flag) {
        return (flag & flags) != 0L;
    }

    // Invokes the callback when every bit of the flag is set
    public boolean runIfSet(long flag, Function0<Unit> callback) {
        // Unlike hasFlag, which needs any one bit, this needs all of them. With flags 0b101 and
        // mask 0b011 the AND is 0b001, so this returns false while hasFlag returns true.
        boolean allSet = (flags & flag) == flag;
        if (allSet && callback != null) {
            callback.invoke();
        }
        return allSet;
    }

    // Sets the flag when none of its bits is set and the callback agrees
    public boolean setIfUnset(long flag, Function0<Boolean> callback) {
        boolean noneSet = (flags & flag) == 0L;
        if (noneSet && callback != null && callback.invoke().booleanValue()) {
            addFlag(flag);
        }
        return noneSet;
    }

    @Override
    public boolean noState(Number key, Function0 callback) {
        return setIfUnset(key.longValue(), callback);
    }

    /**
     * A null callback makes both overloads pure tests, so noState(key) never sets anything.
     */
    public boolean hasState(Number key) {
        return hasState(key, null);
    }

    public boolean noState(Number key) {
        return noState(key, null);
    }
}
