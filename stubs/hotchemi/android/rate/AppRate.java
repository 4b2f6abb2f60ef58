// Stand-in for the rating prompt library (AppRate of android-rate) with the members the app
// reads (the served android-rate 1.0.1 keeps them private, and its button listeners too): counts launches and keeps the install date and the user's answer in the library's
// preferences, which MainActivity reads to decide whether to show its rating dialog.
package hotchemi.android.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

public class AppRate {
    public static final String PREF_FILE = "android_rate_pref_file";
    public static final String KEY_AGREE = "android_rate_is_agree_show_dialog";
    public static final String KEY_REMIND = "android_rate_remind_interval";
    public static final String KEY_INSTALL = "android_rate_install_date";
    public static final String KEY_LAUNCHES = "android_rate_launch_times";
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The shared instance that with(Context) hands out. */
    public static AppRate singleton;
    public final Context context;
    /** days after the install before asking */
    public int installDays = 10;
    /** launches before asking */
    public int launchTimes = 10;
    /** milliseconds after the install before asking */
    public long minMillisSinceInstall = 0L;
    /** the install date, read by monitor() */
    public long installDate;
    /** days to wait after "remind me later" */
    public int remindInterval = 1;
    /** whether the dialog has the "remind me later" button */
    public boolean showNeutralButton = true;
    /** debug: ask at every launch */
    public boolean isDebug = false;
    /** the dialog's custom title */
    public View view;
    /** told which button was pressed */
    public OnClickButtonListener listener;

    private AppRate(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static AppRate with(Context context) {
        if (singleton == null) singleton = new AppRate(context);
        return singleton;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Counts one launch; the first one stores the install date.
     */
    public void monitor() {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL)) {
            editor.putLong(KEY_INSTALL, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
        editor.apply();
        installDate = prefs.getLong(KEY_INSTALL, System.currentTimeMillis());
    }

    /** Whether installDays days have passed since the install. */
    public boolean isOverInstallDate() {
        // Before the first monitor() no date is stored and now is used, so this is false unless
        // installDays is 0 or less; android-rate reads a missing date as 0 and so counts it as
        // passed.
        return isOverDate(prefs(context).getLong(KEY_INSTALL, System.currentTimeMillis()), installDays);
    }

    /** Whether the given number of days has passed since date. */
    public boolean isOverDate(long date, int days) {
        return System.currentTimeMillis() - date >= days * DAY;
    }
}
