/*
 * Click handler that opens the filesystem root "/" in its folderPath, passing the same extra
 * arguments that CrumbClickListener uses.
 */
package app.folder;

import android.view.View;

import java.io.File;

import vqp.cod.live.widgets.folderPath;

public class RootClickListener implements View.OnClickListener {
    public final folderPath folderPicker;

    public RootClickListener(folderPath folderPicker) {
        this.folderPicker = folderPicker;
    }

    @Override
    public void onClick(View v) {
        folderPicker.openFolder(new File("/"), null, true);
    }
}
