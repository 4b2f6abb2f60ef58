package n0.g.a.a;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import app.util.AsyncKt;
import app.util.Logger;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Short-named helpers: background and main-thread runs, debug log, and the rating prompt's launch
 * count.
 */
public class a {

    public static void J2(Function0<Unit> block) {
        AsyncKt.runInBackground(block);
    }

    public static void M2(Function0<Unit> block) {
        AsyncKt.runOnMainThread(block);
    }

    public static void K2(long ms, Function0<Unit> block) {
        AsyncKt.delayed(ms, block);
    }

    public static void L2(int ms, Function0<Unit> block) {
        AsyncKt.delayed(ms, block);
    }

    public static void d0(Object tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static int C(long a, long b) {
        return Long.compare(a, b);
    }

    public static <T> List<T> g2(T item) {
        return Collections.singletonList(item);
    }

    /** How often the app was launched, as the rating prompt counts it. */
    public static int Q0(Context context) {
        return context.getSharedPreferences(n0.h.a.PREF_FILE, 0).getInt(n0.h.a.KEY_LAUNCHES, 0);
    }
}
