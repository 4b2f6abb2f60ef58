/*
 * Handles OK in the link dialog. It trims leading and trailing whitespace and control characters
 * from the typed text and commits it synchronously to LibraryPrefs under "ntwkrlnk" for the next
 * time the dialog opens. It then plays the text as a one-item list starting at index 0 through
 * MediaUtils.playVideos.
 */
package app.folderbrowser

import android.content.DialogInterface
import android.widget.EditText

import app.settings.LibraryPrefs
import app.util.MediaUtils

import java.util.ArrayList

class LinkDialogClickListener(private val fragment: LibraryFragment, private val linkInput: EditText) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val songs: ArrayList<String> = ArrayList()
        songs.add(linkInput.text.toString().trim { it <= ' ' })

        val context = fragment.requireContext()
        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
        val libraryPrefs = LibraryPrefs.instance!!
        val link = linkInput.text.toString().trim { it <= ' ' }
        libraryPrefs.prefs.edit().putString("ntwkrlnk", link).commit()

        val playbackContext = fragment.requireContext()

        MediaUtils.playVideos(playbackContext, songs, 0, false)
    }
}
