/*
 * Declares a state query keyed by a Number. noState checks that state is absent and takes a
 * Boolean callback; hasState checks that it is present and takes a Unit callback. DefaultImpls
 * lets callers omit the callback, which then becomes null, and throws
 * UnsupportedOperationException when a non-null handler is passed.
 */
package com.ixtafen.sp_state_notifier.flag;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface StateCheck<T extends Number> {
    boolean noState(T key, Function0<Boolean> callback);

    boolean hasState(T key, Function0<Unit> callback);

    // Helpers for Kotlin default arguments; the callback defaults to null
    public static final class DefaultImpls {
        public static boolean hasState$default(StateCheck stateCheck, Number number, Function0 callback, int mask, Object handler) {
            if (handler == null) {
                // Bit value 2 in mask marks the second argument, the callback, as omitted.
                if ((mask & 2) != 0) {
                    callback = null;
                }
                return stateCheck.hasState(number, callback);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: hasState");
        }

        public static boolean noState$default(StateCheck stateCheck, Number number, Function0 callback, int mask, Object handler) {
            if (handler == null) {
                if ((mask & 2) != 0) {
                    callback = null;
                }
                return stateCheck.noState(number, callback);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: noState");
        }
    }
}
