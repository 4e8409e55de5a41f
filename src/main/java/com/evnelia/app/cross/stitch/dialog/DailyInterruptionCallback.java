/*
 * Kotlin no-argument function that, when invoked, calls enableAdView on the
 * DailyInterruptionDialog given to the constructor and returns null.
 */
package com.evnelia.app.cross.stitch.dialog;

import kotlin.jvm.functions.Function0;

public final class DailyInterruptionCallback implements Function0 {
    public final DailyInterruptionDialog dialog;

    public DailyInterruptionCallback(DailyInterruptionDialog dailyInterruptionDialog) {
        this.dialog = dailyInterruptionDialog;
    }

    @Override
    public final Object invoke() {
        this.dialog.enableAdView();
        return null;
    }
}
