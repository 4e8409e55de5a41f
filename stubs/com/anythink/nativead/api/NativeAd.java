// Stand-in for an AnyThink native ad: rendering asks the renderer for its view and fills it from an
// empty ad; prepare reports the impression on the main thread, as a shown ad would.
package com.anythink.nativead.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;

import java.util.List;

public class NativeAd {
    /** The stand-in native ad bids nothing (eCPM 0.0). */
    final ATAdInfo info = new ATAdInfo(0.0);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ATNativeEventListener eventListener;

    public void setNativeEventListener(ATNativeEventListener listener) {
        eventListener = listener;
    }

    public void setDislikeCallbackListener(ATNativeDislikeListener listener) {
    }

    public void renderAdView(ATNativeAdView view, ATNativeAdRenderer<CustomNativeAd> renderer) {
        View adView = renderer.createView(view.getContext(), info.getNetworkFirmId());
        renderer.renderAdView(adView, new CustomNativeAd());
        view.addView(adView);
    }

    public void prepare(ATNativeAdView view, List<View> clickViews, FrameLayout.LayoutParams layoutParams) {
        main.post(() -> {
            if (eventListener != null) eventListener.onAdImpressed(view, info);
        });
    }

    public void destory() {
        eventListener = null;
    }
}
