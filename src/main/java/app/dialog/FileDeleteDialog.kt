/*
 * Builds a confirmation dialog for deleting the songs passed under "songs" and performs the delete
 * on confirm. The message lists each title numbered from one, with a count in front when there are
 * several songs. Confirming maps each song's path to a File and removes the songs from the player
 * queue. It then hands a DeleteOperation over those files to the command runner from PlayerHelpers
 * and posts "filedel" on the default EventBus after 500 ms. Cancel does nothing beyond closing.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import app.filebrowser.model.Song
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import app.audio.settings.MusicPlayerRemote
import app.files.operations.DeleteOperation
import app.files.runner.FileTask
import java.io.File
import vqp.cod.live.R

class FileDeleteDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val list: ArrayList<Song>? = requireArguments().getParcelableArrayList("songs")
        val builder = StringBuilder()

        // The count appears only for two or more songs; for example, three songs give "(3
        // <files>)", while one song gets only the blank lines.
        if (list != null && list.size > 1) {
            builder.append('(').append(list.size).append(' ').append(getString(R.string.files))
                .append(')')
        }
        // Two line breaks separate the count, if any, from the numbered titles.
        builder.appendLine()
        builder.appendLine()

        list?.forEachIndexed { index, song ->
            builder.append("${index + 1}. ${song.title}")
            builder.appendLine()
        }

        // delete_desc must hold a format placeholder, which receives the count and list built
        // above.
        val message =
            String.format(context?.getString(R.string.delete_desc)!!, builder.toString())
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.delete)
            .setMessage(message)
            .setPositiveButton(R.string.delete) { _, _ ->

                val files = ArrayList<File>()
                list?.forEach { song ->
                    files.add(File(song.path))
                }

                // With no songs nothing happens. Otherwise list is non-null here, so the cast
                // holds. The songs are removed from the playing queue before the delete command runs.
                if (files.size > 0) {
                    MusicPlayerRemote.removeFromQueue(list as ArrayList<Song>)
                    val command = app.util.PlayerHelpers.fileCommandRunner(activity)
                    val task = FileTask(
                        activity
                    )
                    command.execute(task, DeleteOperation(files[0], files))
                    // The event is posted through Helpers.delayed with a 500 ms wait, not from the
                    // command itself.
                    app.util.Helpers.delayed(500) { EventBus.getDefault().post("filedel") }
                }
            }
            .setNegativeButton(android.R.string.cancel, EmptyClickListener)
            .create()
    }

    /**
     * Does nothing on click; the dialog still closes as alert buttons do by default.
     */
    object EmptyClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, which: Int) {}
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
