// Stand-in for the Yifan data SDK's settings: how many queued events one report takes.
package com.zenratra.sdk.dataacqu;

public final class DataConfig {
    public static int eventBatchSize = 50;
}
