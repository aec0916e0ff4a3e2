/*
 * Every method reopens the same private file through the given Context. A getter returns defValue
 * when the key is missing, and each putValue commits at once, so the value is written by the time
 * it returns. Reading a key with a type other than the one it was stored with throws
 * ClassCastException.
 */
package fyc.framework.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed reads and writes over one private preferences file.
 */
public class PrefsUtils {
    private static final String PREFS_NAME = "fyc_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static float getFloat(Context context, String key, float defValue) {
        return prefs(context).getFloat(key, defValue);
    }

    public static void putValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void putValue(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void putValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void putValue(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).commit();
    }
}
