// Stand-in for the rating prompt library's "rate now" button: opens the store page of this app
// and stops asking.
package hotchemi.android.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class RateNowButtonListener implements DialogInterface.OnClickListener {
    public final View title;
    public final Activity activity;
    public final OnClickButtonListener listener;

    public RateNowButtonListener(View title, Activity activity, OnClickButtonListener listener) {
        this.title = title;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException noStore) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        AppRate.prefs(activity).edit().putBoolean(AppRate.KEY_AGREE, false).apply();
        if (listener != null) listener.onClickButton(which);
    }
}
