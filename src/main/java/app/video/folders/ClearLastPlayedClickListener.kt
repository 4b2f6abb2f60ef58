/*
 * Clears the "lastplyed" preference, creating the shared LibraryPrefs on first use, then posts
 * "filedel" on the default EventBus. Because commit writes synchronously, subscribers already see
 * the cleared value.
 */
package app.video.folders

import android.view.View
import app.settings.LibraryPrefs
import org.greenrobot.eventbus.EventBus

class ClearLastPlayedClickListener(val view: View) : View.OnClickListener {
    override fun onClick(v: View) {
        val ctx = view.context
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(ctx)
        }
        val libraryPrefs = LibraryPrefs.instance!!
        libraryPrefs.prefs.edit().putString("lastplyed", "").commit()
        EventBus.getDefault().post("filedel")
    }
}
