// Stand-in for the rating prompt library (AppRate of android-rate) under the short names the app
// uses: counts launches and keeps the install date and the user's answer in the library's
// preferences, which MainActivity reads to decide whether to show its rating dialog.
package n0.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

public class a {
    public static final String PREF_FILE = "android_rate_pref_file";
    public static final String KEY_AGREE = "android_rate_is_agree_show_dialog";
    public static final String KEY_REMIND = "android_rate_remind_interval";
    public static final String KEY_INSTALL = "android_rate_install_date";
    public static final String KEY_LAUNCHES = "android_rate_launch_times";
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The shared instance that d(Context) hands out. */
    public static a a_4;
    public final Context b;
    /** days after the install before asking */
    public int c = 10;
    /** launches before asking */
    public int d = 10;
    /** milliseconds after the install before asking */
    public long e = 0L;
    /** the install date, read by c() */
    public long f;
    /** days to wait after "remind me later" */
    public int g = 1;
    /** whether the dialog has the "remind me later" button */
    public boolean h = true;
    /** debug: ask at every launch */
    public boolean i = false;
    /** the dialog's custom title */
    public View j;
    /** told which button was pressed */
    public e k;

    private a(Context context) {
        Context app = context.getApplicationContext();
        b = app != null ? app : context;
    }

    public static a d(Context context) {
        if (a_4 == null) a_4 = new a(context);
        return a_4;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, 0);
    }

    /**
     * Counts one launch; the first one stores the install date.
     */
    public void c() {
        SharedPreferences prefs = prefs(b);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL)) {
            editor.putLong(KEY_INSTALL, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
        editor.apply();
        f = prefs.getLong(KEY_INSTALL, System.currentTimeMillis());
    }

    /** Whether c days have passed since the install. */
    public boolean b() {
        return a(prefs(b).getLong(KEY_INSTALL, System.currentTimeMillis()), c);
    }

    /** Whether the given number of days has passed since date. */
    public boolean a(long date, int days) {
        return System.currentTimeMillis() - date >= days * DAY;
    }
}
