// Stand-in for the AppLovin MAX type of an ad; the listener notifiers only pass it on.
package com.applovin.mediation;

public interface MaxAd {
}
