// Publisher helper (util library), obfuscated name of DateUtils: a = toDays.
package com.ixtafen.util;

public final class c {
    public static int a(long time) {
        return DateUtils.toDays(time);
    }
}
