package com.elsanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsanor.stubs.backend.BackendServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's host here: starts the backend replacement, points the app at it (elsanor.api.url) and
 * runs the app in Robolectric as a device would: StorehouseApplication, then LaunchActivity, then
 * each Activity that the screen on top starts. Prints the screen reached: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        awaitEarlierSetups();
        backend = BackendServer.start();
        System.setProperty("elsanor.api.url", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Waits (a minute at most) while the StorehouseApplication of an earlier test still sets up in
     * the background: once done, it would put its services, bound to that ended test, in place of
     * the ones this class's tests use.
     */
    private static void awaitEarlierSetups() {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().startsWith(StorehouseApplication.class.getName() + "$") && f.getMethodName().equals("run"))) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Test
    public void start() {
        Activity screen = follow(open(new Intent().setClassName("com.elsanor", LaunchActivity.class.getName())));
        System.out.println(describe(screen));
    }

    /** Opens each screen that the one on top starts, until none is started within ten seconds. */
    public static Activity follow(Activity screen) {
        Intent next;
        while ((next = nextStarted(screen, 10000)) != null) {
            screen = open(next);
        }
        return screen;
    }

    /** Runs the main looper until the screen starts another one, or the time is up (then null). */
    public static Intent nextStarted(Activity screen, long millis) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** Creates, starts and resumes the Activity that the Intent names. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (where background work posts its results) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The Activity and the text of its visible views, one per line. */
    public static String describe(Activity screen) {
        StringBuilder text = new StringBuilder(screen.getClass().getName());
        appendText(screen.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) {
                text.append('\n').append(view.getClass().getSimpleName()).append(": ").append(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
