// Publisher helper (util library): feedback mail to the address in a string resource, and the
// app's page in the store.
package com.ixtafen.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class FeedbackUtil {
    public static void sendFeedback(Activity activity, int emailRes, int subjectRes, String extra) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(emailRes)))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectRes))
                .putExtra(Intent.EXTRA_TEXT, extra == null ? "" : extra);
        start(activity, intent);
    }

    public static void openMarket(Activity activity, String packageName) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
