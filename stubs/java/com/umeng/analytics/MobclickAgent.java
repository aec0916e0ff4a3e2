/*
 * Stand-in for Umeng analytics (not served here, and its server is not reached). Online
 * parameters come from a private preferences file that stands for the SDK's online-config cache:
 * tests and tries write that file to play the server. Sessions are only logged.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static final String CONFIG_PREFS = "umeng_online_config";
    private static final String TAG = "MobclickAgent";

    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void onResume(Context context) {
        Log.i(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getSimpleName());
    }
}
