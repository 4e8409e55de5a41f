// Publisher helper (shared_preferences library): the app's one preferences file. Every value holder
// (SharedPrefValue, SpValueNotifier, PersistentFlags, d) reads and writes this same file.
package com.ixtafen.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    public static final String NAME = "app_preferences";
    public static final SharedPreferencesUtil instance = new SharedPreferencesUtil();

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return new SafeSharedPreferences(getPreferences(context)).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return new SafeSharedPreferences(getPreferences(context)).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static long getLong(Context context, String key, long defValue) {
        return new SafeSharedPreferences(getPreferences(context)).getLong(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return new SafeSharedPreferences(getPreferences(context)).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
