// Publisher helper (abstractadlib library): listener of the close of a full-screen ad.
package com.ixtafen.abstractadlib;

/**
 * Close of a full-screen ad, told through AdManager.closeNotifier. reward is true when a video
 * was watched to its reward.
 */
public interface AdShowListener {
    void onAdClose(boolean reward, boolean isVideo, boolean isInterstitial, String type);
}
