package com.welranix.piano.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "WelraNixPianoSdk";
    /**
     * Public and mutable, so callers can switch debug output without setDebugEnable.
     */
    public static boolean d = false;
    public static boolean e = true;

    private Logger() {
    }

    public static void setDebugEnable(boolean enable) {
        Logger.d = enable;
    }

    public static void d() {
        if (d) {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            assert ste.length >= 4;
            // Index 3 skips getStackTrace, this method and the frame above it to name the caller;
            // calling through another wrapper would report the wrong frame. A JVM's trace has no
            // VM frame above getStackTrace, so a call from a thread's run() has only 3 frames and
            // the last one is named.
            Log.d(TAG, " at " + ste[Math.min(3, ste.length - 1)].toString());
        }
    }

    public static void d(String msg) {
        if (d) {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            assert ste.length >= 4;
            Log.d(TAG, msg + " at " + ste[Math.min(3, ste.length - 1)].toString());
        }
    }

    public static void e(String msg) {
        if (e) {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            assert ste.length >= 4;
            Log.e(TAG, msg + " at " + ste[Math.min(3, ste.length - 1)].toString());
        }
    }
}
