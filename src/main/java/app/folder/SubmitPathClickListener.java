/*
 * Click handler that sends the current text of folderPath's pathInput field through submitPath and
 * ignores the result.
 */
package app.folder;

import android.view.View;

import vqp.cod.live.widgets.folderPath;

public class SubmitPathClickListener implements View.OnClickListener {
    public final folderPath folderPicker;

    public SubmitPathClickListener(folderPath folderPicker) {
        this.folderPicker = folderPicker;
    }

    @Override
    public void onClick(View v) {
        folderPicker.submitPath(folderPicker.pathInput.getText().toString());
    }

}
