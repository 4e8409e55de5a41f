// Publisher helper (util library), obfuscated name of MediaSaver: e = saveFile.
package com.ixtafen.util;

import android.content.Context;

public final class b_2 {
    public static boolean e(Context context, String path, String album, String name, String mime) {
        return MediaSaver.saveFile(context, path, album, name, mime);
    }
}
