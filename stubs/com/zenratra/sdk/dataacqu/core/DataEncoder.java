// Stand-in for the Yifan data SDK's report encoder: nothing is sent, so the report stays plain JSON.
package com.zenratra.sdk.dataacqu.core;

import java.io.IOException;

public final class DataEncoder {
    public static String encode(String data) throws IOException {
        return data;
    }
}
