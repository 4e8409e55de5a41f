/*
 * Handles two broadcasts. On a system locale change it stores the new language and country in
 * AppConfig and reapplies the language settings from config/language.json in app storage, falling
 * back to the bundled asset. On the custom "new_pic" action it posts a notification that opens the
 * main activity with a "notification" extra.
 */
package com.evnelia.app.cross.stitch.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.AppConfig;
import com.evnelia.app.cross.stitch.activity.MainActivity;
import com.evnelia.app.cross.stitch.util.AppInitializer;
import com.evnelia.app.cross.stitch.util.FileHelper;
import com.evnelia.app.cross.stitch.util.JsonLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class LocaleChangeReceiver extends BroadcastReceiver {

    /**
     * Posts under notification id 1, so a later call replaces the earlier notification instead of
     * adding another. The analytics event is logged before the notification is built.
     */
    @TargetApi(16)
    private void showNewPicNotification(Context context) {
        MobclickAgent.onEvent(context, "show_notification");

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentText(context.getString(R.string.notification_msg));
        builder.setAutoCancel(true);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("notification", true);
        // Request code 1 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // refresh its extras. An explicit mutability flag is required when targeting Android 12
        // and later.
        PendingIntent pi = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.notify(1, builder.build());
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            // Locale.getDefault() already reflects the new system locale here; language is stored
            // lower-case and country upper-case.
            AppConfig.language = Locale.getDefault().getLanguage().toLowerCase();
            AppConfig.country = Locale.getDefault().getCountry().toUpperCase();

            File dir = new File(context.getFilesDir(), "config");
            File languageFile = new File(dir, "language.json");
            // The stored copy is created from the asset on first use, so the read below normally
            // finds a file.
            if (!languageFile.exists()) {
                FileHelper.copyAssetToFilesDir(context, "language.json", "config");
            }
            // A null result falls back to parsing the asset directly. The second argument to
            // applyLanguageConfig is false for the stored file and true for the asset.
            JSONObject jsonObject = JsonLoader.readJsonFile(languageFile);
            if (jsonObject != null) {
                AppInitializer.applyLanguageConfig(jsonObject, false, context);
            } else {
                jsonObject = JsonLoader.readJsonAsset(context, "language.json");
                AppInitializer.applyLanguageConfig(jsonObject, true, context);
            }
        } else if (intent.getAction().equals("com.cross.stitch.joy.new_pic")) {
            showNewPicNotification(context);
        }
    }
}
