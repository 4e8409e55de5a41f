// Stand-in for the listener of a native-ad card (library not otherwise used): the callbacks the
// card notifiers call.
package com.ixtafen.nativead.card.listener;

import com.ixtafen.nativead.card.info.AdInfo;

public interface OnNativeAdCardListener {
    void onAdSelect(AdInfo adInfo);

    void onClick(AdInfo adInfo);

    void onClose();

    void onShow();
}
