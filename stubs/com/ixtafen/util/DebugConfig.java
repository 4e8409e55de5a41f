// Publisher helper (util library): facts about this install, read once by init(Context) at
// application start: package name, version codes (current, previous run, first install), debug flag.
package com.ixtafen.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import com.ixtafen.shared_preferences.SharedPreferencesUtil;

public final class DebugConfig {
    public static final DebugConfig INSTANCE = new DebugConfig();
    private static final String KEY_LAST_VERSION = "debug_config_version_code";
    private static final String KEY_FIRST_VERSION = "debug_config_first_version_code";

    public static String packageName = "";
    public static String feedbackExtra = "";
    private static boolean debug;
    private static int versionCode;
    private static int lastVersionCode;
    private static int firstVersionCode;
    private static int taps;
    private static long lastTapTime;

    private DebugConfig() {
    }

    public static void init(Context context) {
        packageName = context.getPackageName();
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (Exception ignored) {
        }
        lastVersionCode = SharedPreferencesUtil.getInt(context, KEY_LAST_VERSION, 0);
        firstVersionCode = SharedPreferencesUtil.getInt(context, KEY_FIRST_VERSION, 0);
        if (firstVersionCode == 0) {
            firstVersionCode = lastVersionCode == 0 ? versionCode : lastVersionCode;
            SharedPreferencesUtil.putInt(context, KEY_FIRST_VERSION, firstVersionCode);
        }
        feedbackExtra = "\n\n" + versionName + " (" + versionCode + "), Android " + Build.VERSION.RELEASE
                + ", " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getPackageName() {
        return packageName;
    }

    public String getResourcePackageName() {
        return packageName;
    }

    public static boolean isDebug() {
        return debug;
    }

    /** True when no earlier run of the app saved its version code. */
    public static boolean isFirstLaunch() {
        return lastVersionCode == 0;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static int versionCode() {
        return versionCode;
    }

    /** Version code saved by the previous run, 0 if none. */
    public static int getLastVersionCode() {
        return lastVersionCode;
    }

    public static void saveVersionCode(Context context) {
        SharedPreferencesUtil.putInt(context, KEY_LAST_VERSION, versionCode);
    }

    /** Version code the app was first installed with. */
    public static int level() {
        return firstVersionCode;
    }

    /** Ten taps less than a second apart switch debug mode on. */
    public static void countTap() {
        long now = SystemClock.elapsedRealtime();
        taps = now - lastTapTime < 1000 ? taps + 1 : 1;
        lastTapTime = now;
        if (taps >= 10) {
            debug = true;
        }
    }
}
