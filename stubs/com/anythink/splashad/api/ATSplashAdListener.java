// Stand-in for the AnyThink splash ad listener; every callback has an empty default.
package com.anythink.splashad.api;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public interface ATSplashAdListener {
    default void onAdLoaded(boolean isTimeout) {}

    default void onNoAdError(AdError error) {}

    default void onAdLoadTimeout() {}

    default void onAdShow(ATAdInfo info) {}

    default void onAdClick(ATAdInfo info) {}

    default void onAdDismiss(ATAdInfo info, ATSplashAdExtraInfo extraInfo) {}
}
