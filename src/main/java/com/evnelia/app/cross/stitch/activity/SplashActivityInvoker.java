/*
 * Kotlin no-argument callback that, when invoked, opens the main screen through
 * SplashActivity.gotoMainActivity and returns its null result.
 */
package com.evnelia.app.cross.stitch.activity;

import kotlin.jvm.functions.Function0;

public final class SplashActivityInvoker implements Function0 {
    public final SplashActivity activity;

    public SplashActivityInvoker(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        return this.activity.gotoMainActivity();
    }
}
