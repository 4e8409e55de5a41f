// Stand-in for the AnyThink (TopOn) SDK entry point: the app id, key and settings are accepted and
// used for nothing; no network is contacted.
package com.anythink.core.api;

import android.content.Context;

public final class ATSDK {
    private ATSDK() {
    }

    public static void init(Context context, String appId, String appKey) {
    }

    public static void setNetworkLogDebug(boolean debug) {
    }

    public static void setChannel(String channel) {
    }
}
