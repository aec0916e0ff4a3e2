package com.ralverio.magiczither;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Robolectric hosts it and waits for what its threads post. */
public final class AppTestSupport {
    private static ByteArrayOutputStream gameOutput;

    private AppTestSupport() {
    }

    /** Creates, starts and resumes MagicZither_Android and waits until this start's sounds are loaded. */
    public static ActivityController<MagicZither_Android> startApp() throws Exception {
        // Done before the activity is built, so the singletons take this start's context.
        resetSingletons();
        gameOutput = new ByteArrayOutputStream();
        // Auto-flush lets game() see each print from the game at once.
        System.setOut(new PrintStream(gameOutput, true, "UTF-8"));
        // a second start in one test waits for its own sounds, not the first one's
        final int loaded = ShadowLog.getLogsForTag("initSound").size();
        ActivityController<MagicZither_Android> controller =
                Robolectric.buildActivity(MagicZither_Android.class).create().start().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowLog.getLogsForTag("initSound").size() > loaded;
            }
        });
        return controller;
    }

    /** What the native game printed since the app started. */
    public static String game() throws Exception {
        return gameOutput.toString("UTF-8");
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s. The looper clock is moved
     * along with real time, as the app's background loopers post delayed work on it.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 10 s limit is in real time, so threads off the main looper still get that long.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The looper clock moves 5 ms and the thread sleeps 5 ms, so delayed posts come due
            // and background threads get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        // Runs what was posted just before the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time, so that work the app's threads post gets done. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view, depth first from view itself, that matches; null if none does. */
    public static View findView(View view, Predicate<View> matches) {
        // Checks view itself first, then each child in order.
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Process-wide singletons keep the previous test's context: a test starts with none. */
    static void resetSingletons() throws Exception {
        // The other singletons are private, so they are cleared by reflection.
        AccountInfoManager._sharedManager = null;
        clear("com.welranix.piano.BluetoothConnectProxy", "sProxy");
        clear("com.welranix.piano.BluetoothDeviceFinder", "sInstance");
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        // A static field, so the receiver is null.
        field.set(null, null);
    }
}
