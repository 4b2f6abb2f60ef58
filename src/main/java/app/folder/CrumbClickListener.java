/*
 * Opens the File that BreadcrumbView stored as the clicked crumb's tag, using the folderPath
 * passed in at construction.
 */
package app.folder;

import android.view.View;

import java.io.File;

import vqp.cod.live.widgets.folderPath;

public final class CrumbClickListener implements View.OnClickListener {
    public final folderPath folderPicker;

    public CrumbClickListener(folderPath folderPicker) {
        this.folderPicker = folderPicker;
    }


    @Override
    public void onClick(View v) {
        File newPath = (File) v.getTag();

        folderPicker.openFolder(newPath, null, true);
    }
}
