// Stand-in for the AnyThink native ad loader: a request reports one ad at once, on the main thread.
// The ad has no media, so it renders as an empty view.
package com.anythink.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdStatusInfo;

import java.util.Map;

public class ATNative {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ATNativeNetworkListener listener;
    private NativeAd ad;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {
    }

    public void makeAdRequest() {
        main.post(() -> {
            ad = new NativeAd();
            if (listener != null) listener.onNativeAdLoaded();
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(ad != null, ad != null ? ad.info : null);
    }

    /** Hands out the loaded ad once; a new request loads the next. */
    public NativeAd getNativeAd() {
        NativeAd result = ad;
        ad = null;
        return result;
    }
}
