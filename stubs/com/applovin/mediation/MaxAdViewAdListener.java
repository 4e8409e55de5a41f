// Stand-in for the AppLovin MAX banner (ad view) listener: the callbacks the listener notifiers call.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
