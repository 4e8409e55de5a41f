// Publisher helper (util library), obfuscated name of FeedbackUtil: a = sendFeedback,
// d = open the app's store page.
package com.ixtafen.util;

import android.app.Activity;

public final class f {
    public static void a(Activity activity, int emailRes, int subjectRes, String extra) {
        FeedbackUtil.sendFeedback(activity, emailRes, subjectRes, extra);
    }

    public static void d(Activity activity, String packageName) {
        FeedbackUtil.openMarket(activity, packageName);
    }
}
