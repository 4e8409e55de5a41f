// Stand-in for the entry point of the publisher's native-ad card library, which this app does not
// otherwise use: it accepts the remote-config reader the cards would read their settings with.
package com.ixtafen.nativead;

import kotlin.jvm.functions.Function1;

public final class j {
    private j() {
    }

    public static void b(Function1<String, String> reader) {
    }
}
