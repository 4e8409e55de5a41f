package com.evnelia.app.cross.stitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixtafen.util.DownloadUtil;
import com.ixtafen.util.StaticFileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The host's part of starting the app, as Android would: it launches the manifest's launcher activity, runs the
 * main looper while start-up works, follows each activity that is started, and writes a PNG of the screen it
 * reaches (with any dialog on top) and a dump of its view tree under target/start/. With -Dstart.tap=TEXT it taps,
 * once, the button with that text when it shows, as the user would (e.g. Agree on the consent dialog).
 * Run it with the README's start command: {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the content server: start/content on loopback, where DownloadUtil sends the code's content hosts
        System.setProperty(DownloadUtil.BASE_PROPERTY, new StaticFileServer(new File("start/content"), 0).getBaseUrl());
        // the remote config's versions of the feed and language.json that start/content serves
        System.setProperty("ixtafen.config.config_version", "2");
        System.setProperty("ixtafen.config.config_language", "2");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> top = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        String tap = System.getProperty("start.tap"); // the user's tap on the button with this text, once shown
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            View button = tap == null ? null : find(screen(top.get()), tap);
            if (button != null) {
                button.performClick();
                tap = null;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup();
            }
        }
        File dir = new File("target/start");
        dir.mkdirs();
        View screen = screen(top.get());
        try (PrintWriter out = new PrintWriter(new File(dir, "views.txt"))) {
            out.println(top.get().getClass().getName() + (screen == top.get().getWindow().getDecorView() ? "" : " + dialog"));
            dump(top.get().getWindow().getDecorView(), "", out);
            if (screen != top.get().getWindow().getDecorView()) dump(screen, "", out);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: reached " + top.get().getClass().getSimpleName() + ", wrote " + dir.getAbsolutePath());
    }

    /** The window on top: the showing dialog, else the activity's. */
    private static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static View find(View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown() && text.equalsIgnoreCase(((android.widget.TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void dump(View v, String indent, PrintWriter out) {
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(v);
        String text = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
        out.println(indent + v.getClass().getSimpleName() + id + text + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
        }
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
