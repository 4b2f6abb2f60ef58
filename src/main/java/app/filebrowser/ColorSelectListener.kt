/*
 * Saves a color picked in the swatch dialog under a preference key built from the folder path plus
 * "vidfolcol", then posts the string "filedel" on the default EventBus.
 */
package app.filebrowser

import android.content.Context
import app.settings.LibraryPrefs
import com.android.colorpicker.ColorPickerSwatch
import org.greenrobot.eventbus.EventBus

class ColorSelectListener(private val context: Context, private val folderPath: String?) : ColorPickerSwatch.OnColorSelectedListener {

    override fun onColorSelected(color: Int) {
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(context)
        }

        LibraryPrefs.instance!!.prefs.edit().putInt(folderPath + "vidfolcol", color).commit()
        EventBus.getDefault().post("filedel")
    }
}
