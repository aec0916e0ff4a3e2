/*
 * Keeps one long per MAC in a private preferences file. The first call for a MAC stores the
 * current time, and later calls keep it. When a callback is given, it always receives the stored
 * time.
 */
package com.welranix.piano.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records, once per piano MAC, that the piano was activated: the time of its first connect.
 */
public class PianoActive {
    private static final String PREFS_NAME = "welranix_piano_active";

    public interface ActivateCallback {
        void onActivated(String mac, long firstConnectTime);
    }

    public static void activatePiano(Context context, String mac, ActivateCallback callback) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // getLong returns 0 for a MAC never stored, which marks it as not yet activated.
        long firstConnectTime = sp.getLong(mac, 0);
        if (firstConnectTime == 0) {
            firstConnectTime = System.currentTimeMillis();
            sp.edit().putLong(mac, firstConnectTime).commit();
        }
        if (callback != null) {
            callback.onActivated(mac, firstConnectTime);
        }
    }
}
