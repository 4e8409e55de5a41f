// Stand-in for the content of an AnyThink native ad: a stand-in ad has no media view, image or
// logo, so it renders as an empty view.
package com.anythink.nativead.unitgroup.api;

import android.graphics.Bitmap;
import android.view.View;

public class CustomNativeAd {
    public View getAdMediaView() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }

    public View getAdLogoView() {
        return null;
    }

    public Bitmap getAdLogo() {
        return null;
    }
}
