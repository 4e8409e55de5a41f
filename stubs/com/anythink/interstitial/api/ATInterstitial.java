// Stand-in for the AnyThink interstitial: a load reports a ready ad at once; show reports the ad
// shown and then closed, as a finished ad would. Callbacks come on the main thread. Its eCPM of 1.0
// beats the stand-in native ad (0.0), so a ready interstitial is the one shown.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;

public class ATInterstitial {
    private static final double ECPM = 1.0;

    private final Handler main = new Handler(Looper.getMainLooper());
    private ATInterstitialListener listener;
    private boolean ready;

    public ATInterstitial(Context context, String placementId) {
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        main.post(() -> {
            ready = true;
            if (listener != null) listener.onInterstitialAdLoaded();
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(ready, ready ? new ATAdInfo(ECPM) : null);
    }

    public void show(Activity activity) {
        ready = false;
        ATAdInfo info = new ATAdInfo(ECPM);
        main.post(() -> {
            if (listener == null) return;
            listener.onInterstitialAdShow(info);
            listener.onInterstitialAdClose(info);
        });
    }
}
