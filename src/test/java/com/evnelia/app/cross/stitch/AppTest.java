package com.evnelia.app.cross.stitch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evnelia.app.cross.stitch.activity.SplashActivity;
import com.ixtafen.shared_preferences.SharedPreferencesUtil;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What every test of the app does: start it as a user with consent given, and let the main looper and workers run. */
abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Start with consent given: the splash prepares the data and starts the home screen, whose intent it returns. */
    protected Intent throughSplash() throws InterruptedException {
        SharedPreferencesUtil.putBoolean(app, "acceptPolicy", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(run(() -> shadowOf(app).peekNextStartedActivity() != null, 600));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Sets up the screen for the intent; it leaves after the test (see closeScreens). */
    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** The screens started leave, last first, so their listeners on the app-wide notifiers do not answer in later tests. */
    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        screens.clear();
    }

    /** Runs the main looper and real time in 100 ms steps until done, at most steps times; tells whether done. */
    protected static boolean run(BooleanSupplier done, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }
}
