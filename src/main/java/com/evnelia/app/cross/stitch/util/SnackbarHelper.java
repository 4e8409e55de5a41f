/*
 * Shows snackbars with a light background and dark text: one offers a shortcut to the app's
 * settings when a permission is missing, the other, given a file path, opens that file in a viewer
 * when tapped.
 */
package com.evnelia.app.cross.stitch.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import androidx.core.content.FileProvider;
import com.ixtafen.util.DebugConfig;
import com.ixtafen.util.PermissionUtil;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;

public class SnackbarHelper {
    /**
     * resId is the message shown for LENGTH_LONG; the action button opens the app settings with
     * the given context.
     */
    public static void showPermissionSnackbar(final Context context, View view, int resId) {
        Log.i("SnackbarUtilTag","showPermissionSnackbar: 1");
        Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.permission_setting, v -> {
            PermissionUtil.openAppSettings(context);
        });
        snackbar.setActionTextColor(0xFFFF0061);
        snackbar.getView().setBackgroundColor(0xFFF0F0F0);
        ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(0xFF000000);
        snackbar.show();
        Log.i("SnackbarUtilTag","showPermissionSnackbar: 2");
    }

    public static void showSnackbar(View view, int resId) {
        // Passes no context or path, so no tap action is set and isJpeg has no effect.
        showSnackbarWithOpen(view, resId, null, null, true);
    }

    public static void showSnackbarWithOpen(View view, int resId, final Context context, final String path, final boolean isJpeg) {
        Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(0xFFF0F0F0);
        ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(0xFF000000);
        if(path != null) {
            // Tapping the snackbar opens the saved file
            snackbar.getView().setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The app's file provider hands the viewer a content URI it may read
                intent.setDataAndType(FileProvider.getUriForFile(context, DebugConfig.packageName + ".fileprovider", new File(path)), isJpeg ? "image/*" : "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            });
        }

        snackbar.show();
    }
}
