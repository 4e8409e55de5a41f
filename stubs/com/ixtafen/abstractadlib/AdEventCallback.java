// Publisher helper (abstractadlib library): listener of the ads' load and show events.
package com.ixtafen.abstractadlib;

/**
 * Load and show events of the ads, told through AdManager.loadNotifier. Every method has an empty
 * default, so a listener overrides only what it needs. type names the ad: "video",
 * "interstitial" or "native".
 */
public interface AdEventCallback {
    default void onAdLoadSuccess(boolean isVideo, boolean isInterstitial, String type) {
    }

    default void onAdLoadFail(boolean isVideo, boolean isInterstitial, String type) {
    }

    default void onAdShow(boolean isVideo, boolean isInterstitial, String type) {
    }
}
