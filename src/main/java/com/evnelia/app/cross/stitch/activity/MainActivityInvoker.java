/*
 * Adapts MainActivity to a Kotlin no-argument function: each invoke runs its daily reward dialog
 * and returns null.
 */
package com.evnelia.app.cross.stitch.activity;

import kotlin.jvm.functions.Function0;

public final class MainActivityInvoker implements Function0 {
    public final MainActivity activity;

    public MainActivityInvoker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        this.activity.runDailyRewardDialog();
        return null;
    }
}
