// Publisher helper (util library), obfuscated name of PermissionUtil: d = open the notification
// settings, e = handleRequestResult.
package com.ixtafen.util;

import android.app.Activity;

public final class j {
    public static void d(Activity activity) {
        PermissionUtil.openNotificationSettings(activity);
    }

    public static int e(int requestCode, int[] grantResults) {
        return PermissionUtil.handleRequestResult(requestCode, grantResults);
    }
}
