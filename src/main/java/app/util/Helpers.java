/*
 * Static Java entry points that forward to the functions of Async.kt, reached as AsyncKt, to
 * Logger, and to the rating library's preferences, so Java callers can pass Kotlin lambdas.
 */
package app.util;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Helpers: background and main-thread runs, debug log, and the rating prompt's launch
 * count.
 */
public class Helpers {

    public static void runInBackground(Function0<Unit> block) {
        AsyncKt.runInBackground(block);
    }

    public static void runOnMainThread(Function0<Unit> block) {
        AsyncKt.runOnMainThread(block);
    }

    public static void delayed(long ms, Function0<Unit> block) {
        AsyncKt.delayed(ms, block);
    }

    /**
     * The int overload widens ms to long and posts in the same way.
     */
    public static void delayed(int ms, Function0<Unit> block) {
        AsyncKt.delayed(ms, block);
    }

    public static void debug(Object tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    public static <T> List<T> singletonList(T item) {
        return Collections.singletonList(item);
    }

    /** How often the app was launched, as the rating prompt counts it. */
    public static int launchTimes(Context context) {
        // Reads the launch counter that the AppRate library keeps in its own private preferences
        // file. It gives 0 when no launch has been recorded yet.
        return context.getSharedPreferences(hotchemi.android.rate.AppRate.PREF_FILE, Context.MODE_PRIVATE).getInt(hotchemi.android.rate.AppRate.KEY_LAUNCHES, 0);
    }
}
