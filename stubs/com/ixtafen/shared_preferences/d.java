// Publisher helper (shared_preferences library), obfuscated name of SharedPreferencesUtil:
// b = getInt, e = getBoolean, g = setInt, i = putBoolean.
package com.ixtafen.shared_preferences;

import android.content.Context;

public final class d {
    public static int b(Context context, String key, int defValue) {
        return SharedPreferencesUtil.getInt(context, key, defValue);
    }

    public static boolean e(Context context, String key, boolean defValue) {
        return SharedPreferencesUtil.getBoolean(context, key, defValue);
    }

    public static void g(Context context, String key, int value) {
        SharedPreferencesUtil.setInt(context, key, value);
    }

    public static void i(Context context, String key, boolean value) {
        SharedPreferencesUtil.putBoolean(context, key, value);
    }
}
