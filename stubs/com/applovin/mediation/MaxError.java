// Stand-in for the AppLovin MAX type of an ad error; the listener notifiers only pass it on.
package com.applovin.mediation;

public interface MaxError {
}
