// Stand-in for the Yifan data SDK's log.
package com.zenratra.utils;

import android.util.Log;

public final class Logger {
    private static final String TAG = "DataSdk";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
