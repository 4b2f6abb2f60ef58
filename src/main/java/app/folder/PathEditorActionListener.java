/*
 * Submits the text of the edited field to folderPath when the keyboard sends the Go action, or
 * when Enter or D-pad centre is pressed, and reports submitPath's result as whether the event was
 * handled.
 */
package app.folder;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import vqp.cod.live.widgets.folderPath;

public class PathEditorActionListener implements TextView.OnEditorActionListener {
    public final folderPath folderPicker;

    public PathEditorActionListener(folderPath folderPicker) {
        this.folderPicker = folderPicker;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event can be null for IME actions; matching only ACTION_DOWN stops the matching key-up
        // from submitting a second time.
        if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            return folderPicker.submitPath(v.getText().toString());
        }

        return false;
    }
}
