// Stand-in for the Yifan data SDK's session clock: there is no server to sync with, so the time is
// the device clock and never counts as synced.
package com.zenratra.sdk.dataacqu.core;

public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    public boolean timeSynced = false;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
