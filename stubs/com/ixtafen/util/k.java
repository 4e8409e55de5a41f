// Publisher helper (util library), obfuscated name of DebugConfig: c = package name, d = debug flag,
// e = first launch, f = first-install version code, h = last run's version code,
// i = version code, j = feedback extra.
package com.ixtafen.util;

public final class k {
    public static String c = DebugConfig.packageName;

    public static String c() {
        return DebugConfig.getPackageName();
    }

    public static boolean d() {
        return DebugConfig.isDebug();
    }

    public static boolean e() {
        return DebugConfig.isFirstLaunch();
    }

    public static int f() {
        return DebugConfig.level();
    }

    public static int h() {
        return DebugConfig.getLastVersionCode();
    }

    public static int i() {
        return DebugConfig.getVersionCode();
    }

    public static String j() {
        return DebugConfig.feedbackExtra;
    }
}
