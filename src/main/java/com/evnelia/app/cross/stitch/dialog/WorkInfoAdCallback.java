/*
 * Kotlin no-argument function that calls enableReceiveButton on the given WorkInfoDialog and
 * returns null. WorkInfoDialog posts it through ThreadHelper when a video ad loads.
 */
package com.evnelia.app.cross.stitch.dialog;

import kotlin.jvm.functions.Function0;

public final class WorkInfoAdCallback implements Function0 {
    public final WorkInfoDialog dialog;

    public WorkInfoAdCallback(WorkInfoDialog workInfoDialog) {
        this.dialog = workInfoDialog;
    }

    @Override
    public final Object invoke() {
        this.dialog.enableReceiveButton();
        return null;
    }
}
