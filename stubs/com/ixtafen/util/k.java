// Publisher helper (util library), obfuscated name of DebugConfig: d = debug flag.
package com.ixtafen.util;

public final class k {
    public static boolean d() {
        return DebugConfig.isDebug();
    }
}
