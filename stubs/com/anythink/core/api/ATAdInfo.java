// Stand-in for the AnyThink ad info: what a stand-in ad reports about the ad it loaded or showed.
package com.anythink.core.api;

public class ATAdInfo {
    private static int shows;

    private final double ecpm;
    private final String showId = "show_" + (++shows);

    public ATAdInfo(double ecpm) {
        this.ecpm = ecpm;
    }

    /** No real network stands behind a stand-in ad. */
    public int getNetworkFirmId() {
        return 0;
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getCurrency() {
        return "USD";
    }

    public String getShowId() {
        return showId;
    }
}
