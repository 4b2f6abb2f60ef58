// Stand-in for the rating prompt library's "no, thanks" button: stops asking.
package n0.h;

import android.app.Activity;
import android.content.DialogInterface;

public class d implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final e listener;

    public d(Activity activity, e listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        a.prefs(activity).edit().putBoolean(a.KEY_AGREE, false).apply();
        if (listener != null) listener.a(which);
    }
}
