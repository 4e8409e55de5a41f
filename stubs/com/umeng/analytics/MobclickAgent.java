// Stand-in for the Umeng analytics SDK's MobclickAgent: accepts events and sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public final class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
    }

    public static void setDebugMode(boolean debug) {
    }
}
