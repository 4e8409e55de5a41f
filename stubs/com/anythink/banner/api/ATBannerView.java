// Stand-in for the AnyThink banner view: an empty FrameLayout. A load reports a banner at once, on
// the main thread.
package com.anythink.banner.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class ATBannerView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private ATBannerListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(() -> {
            if (listener != null) listener.onBannerLoaded();
        });
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
    }
}
