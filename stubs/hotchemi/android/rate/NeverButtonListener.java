// Stand-in for the rating prompt library's "no, thanks" button: stops asking.
package hotchemi.android.rate;

import android.app.Activity;
import android.content.DialogInterface;

public class NeverButtonListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final OnClickButtonListener listener;

    public NeverButtonListener(Activity activity, OnClickButtonListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppRate.prefs(activity).edit().putBoolean(AppRate.KEY_AGREE, false).apply();
        if (listener != null) listener.onClickButton(which);
    }
}
