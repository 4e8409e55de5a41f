/*
 * Exposes the Android string resource id sp_tag as a constant; not instantiable.
 */
package com.ixtafen.shared_preferences;

public final class R$string {
    public static final int sp_tag = 2131821267;

    private R$string() {
    }
}
