package me.dalvebex.app.plugin;

import android.content.Context;

/**
 * SharedPreferences wrapper for tracking battery optimization prompts.
 * <p>
 * Stores a flag so the app does not repeatedly ask the user to disable
 * battery optimizations.
 */
public class Preferences {

    /**
     * MODE_PRIVATE keeps the file readable only by this app. apply() writes to disk
     * asynchronously, but a read in the same process sees the new value immediately.
     */
    private static final String PREF = "pony_pref";
    private static final String KEY_BATTERY_ASKED = "battery_asked";

    /** Check if the user has already been asked about battery optimization. */
    public static boolean hasAskedBatteryOptimize(Context context) {
        return context
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean(KEY_BATTERY_ASKED, false);
    }

    /** Mark that the user has been asked about battery optimization. */
    public static void markAskedBatteryOptimize(Context context) {
        context
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_BATTERY_ASKED, true)
                .apply();
    }

}
