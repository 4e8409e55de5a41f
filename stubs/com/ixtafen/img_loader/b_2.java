// Publisher helper (img_loader library), obfuscated name of ImageLoader: o = invalidate.
package com.ixtafen.img_loader;

public final class b_2 {
    public static void o(String key) {
        ImageLoader.invalidate(key);
    }
}
