// Publisher helper (sp_state_notifier library), obfuscated helpers over a StateCheck:
// a = hasState(key) (all bits set), b = noState(key) (no bit set).
package com.ixtafen.sp_state_notifier.flag;

public final class a {
    @SuppressWarnings("unchecked")
    public static boolean a(StateCheck check, Number key) {
        return check.hasState(key, null);
    }

    @SuppressWarnings("unchecked")
    public static boolean b(StateCheck check, Number key) {
        return check.noState(key, null);
    }
}
