/*
 * Lazily created singleton wrapping the default SharedPreferences, with typed getters that supply
 * each setting's default.
 */
package app.filebrowser;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The settings screen's store (the default SharedPreferences) and the settings read from it.
 */
public class PreferenceUtils {

    private static PreferenceUtils instance;

    public final SharedPreferences prefs;

    private PreferenceUtils(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * synchronized, so two first calls cannot build two instances; the application context is
     * kept, so the singleton holds no activity.
     */
    public static synchronized PreferenceUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceUtils(context.getApplicationContext());
        }
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    /** Play the next video of the list when one ends. */
    public boolean getAutoPlayNextVideo() {
        // Both video flags default to on when the user never set them.
        return prefs.getBoolean("key_autoplay_next", true);
    }

    /** Show the last played video on top of the video folders. */
    public boolean isLastPlayedEnabled() {
        return prefs.getBoolean("key_show_lastplayed", true);
    }

    /** Tracks this short or shorter (ms) are left out of the music library; 0 keeps all. */
    public long minDuration(Context context) {
        // The setting is stored as a string of seconds: "30" gives 30000 ms, and the default "0"
        // gives 0.
        return Long.parseLong(prefs.getString("key_min_duration", "0")) * 1000;
    }
}
