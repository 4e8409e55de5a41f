// Stand-in for the AppLovin MAX type of a reward; the listener notifiers only pass it on.
package com.applovin.mediation;

public interface MaxReward {
}
