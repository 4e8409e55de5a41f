// Publisher helper (util library): runtime permissions for reading photos and saving to the album.
// The checks answer 0 when granted (go ahead) or 1 when a request was started; handleRequestResult
// answers 1 for a granted request of ours, 2 for a refused one, 0 for requests that are not ours.
package com.ixtafen.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionUtil {
    public static final int REQUEST_CODE = 0x5e7;

    private static int check(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
        return 1;
    }

    public static int checkStoragePermission(Activity activity) {
        return check(activity, Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** From Android 10 the album is written through MediaStore, which needs no permission. */
    public static int checkWritePermission(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 0
                : check(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static int getPermissionState(Activity activity) {
        return checkWritePermission(activity);
    }

    public static int handleRequestResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return 0;
        }
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1 : 2;
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openNotificationSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openAppSettings(context);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
