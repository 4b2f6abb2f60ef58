// Stand-in for the rating prompt library's "remind me later" button: the remind interval starts now.
package hotchemi.android.rate;

import android.app.Activity;
import android.content.DialogInterface;

public class LaterButtonListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final OnClickButtonListener listener;

    public LaterButtonListener(Activity activity, OnClickButtonListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppRate.prefs(activity).edit().putLong(AppRate.KEY_REMIND, System.currentTimeMillis()).apply();
        if (listener != null) listener.onClickButton(which);
    }
}
