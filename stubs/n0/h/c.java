// Stand-in for the rating prompt library's "remind me later" button: the remind interval starts now.
package n0.h;

import android.app.Activity;
import android.content.DialogInterface;

public class c implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final e listener;

    public c(Activity activity, e listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        a.prefs(activity).edit().putLong(a.KEY_REMIND, System.currentTimeMillis()).apply();
        if (listener != null) listener.a(which);
    }
}
