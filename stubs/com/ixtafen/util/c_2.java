// Publisher helper (util library), obfuscated name of DateUtils: a = toDays, b = fromDays.
package com.ixtafen.util;

public final class c_2 {
    public static int a(long time) {
        return DateUtils.toDays(time);
    }

    public static long b(int days) {
        return DateUtils.fromDays(days);
    }
}
