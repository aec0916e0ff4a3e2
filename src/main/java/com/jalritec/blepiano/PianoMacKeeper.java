/*
 * Saves and reads the piano's MAC address and name in one private SharedPreferences file, and
 * checks whether the app's own process is in the foreground. Each method opens the preferences
 * from the given Context, so no instance or setup is needed.
 */
package com.jalritec.blepiano;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class PianoMacKeeper {
    public static final String PIANO_SHAREDPREFERENCES = "PIANO_SHAREDPREFERENCES";
    public static final String PIANO_KEY_MAC = "PIANO_KEY_MAC";
    public static final String PIANO_KEY_NAME = "PIANO_KEY_NAME";
    
    /**
     * 存取钢琴MAC地址
     */
    public static void savePianoMac(Context context, String mac) {
    	SharedPreferences sp = context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
    	// commit() writes synchronously before returning.
    	sp.edit().putString(PIANO_KEY_MAC, mac).commit();
    }
    
    public static String getPianoMac(Context context) {
    	SharedPreferences sp = context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
    	// Returns null when nothing was saved or after clear().
    	return sp.getString(PIANO_KEY_MAC, null);
    }
    

    /*
     * 存取钢琴名字
     */
    public static void savePianoName(Context context, String name) {
    	SharedPreferences sp = context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
    	sp.edit().putString(PIANO_KEY_NAME, name).commit();
    }
    
    public static String getPianoName(Context context) {
    	SharedPreferences sp = context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
    	return sp.getString(PIANO_KEY_NAME, null);
    }
    
    public static void clear(Context context) {
    	SharedPreferences sp = context.getSharedPreferences(PIANO_SHAREDPREFERENCES, Context.MODE_PRIVATE);
    	// Removes both the MAC and the name, since they share this file.
    	sp.edit().clear().commit();
    }
    
    /**
     * True only when a running process whose name equals the package name has foreground
     * importance; a null process list yields false.
     */
    public static boolean isAppOnForeground(Context context) {
		boolean isOnForeground = false;
		ActivityManager activityManager = (ActivityManager) context
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		String packageName = context.getApplicationContext()
				.getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Matching is exact, so a process named with a suffix after the package name does not
			// count.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isOnForeground = true;
				break;
			}
		}
		return isOnForeground;
	}
    
}
