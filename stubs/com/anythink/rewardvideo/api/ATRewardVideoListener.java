// Stand-in for the AnyThink rewarded video listener; every callback has an empty default.
package com.anythink.rewardvideo.api;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

/**
 * Empty defaults here; AnyThink's interface requires every callback to be implemented.
 */
public interface ATRewardVideoListener {
    default void onRewardedVideoAdLoaded() {}

    default void onRewardedVideoAdFailed(AdError error) {}

    default void onRewardedVideoAdPlayStart(ATAdInfo info) {}

    default void onRewardedVideoAdPlayEnd(ATAdInfo info) {}

    default void onRewardedVideoAdPlayFailed(AdError error, ATAdInfo info) {}

    default void onRewardedVideoAdClosed(ATAdInfo info) {}

    default void onRewardedVideoAdPlayClicked(ATAdInfo info) {}

    default void onReward(ATAdInfo info) {}
}
