/*
 * Handles the clicks wired up in TagEditActivity.onCreate, choosing the action by the index given
 * there. Indices 0 and 1 open the image picker, whose result TagEditActivity crops and stores as
 * the new artwork; index 2 reads the text fields into a map of tag keys and starts TagWriteTask in
 * the view model's scope. The target must be a TagEditActivity, and any other index throws.
 */
package vqp.cod.live.audio.activity

import android.view.View
import androidx.lifecycle.viewModelScope
import com.google.android.material.textfield.TextInputLayout
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jaudiotagger.tag.FieldKey
import app.constants.ViewIds
import app.tags.TagWriteTask

/** A click listener for buttons and imageviews */
class TagEditClickListener(private val index: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        /* 0 and 1 pick a new cover image, 2 saves the tags */
        when(index) {
            0 -> TagEditActivity.launchImagePicker(target as TagEditActivity)
            1 -> TagEditActivity.launchImagePicker(target as TagEditActivity)
            2 -> {
                // EnumMap keeps its keys in FieldKey declaration order, whatever order they are
                // put in.
                val tags = EnumMap<FieldKey, String>(FieldKey::class.java)
                tags[FieldKey.TITLE] = (target as TagEditActivity).findViewById<TextInputLayout>(ViewIds.edt_title).editText?.text.toString()
                tags[FieldKey.ALBUM] = target.findViewById<TextInputLayout>(ViewIds.edt_album).editText?.text.toString()
                tags[FieldKey.ARTIST] = target.findViewById<TextInputLayout>(ViewIds.edt_artist).editText?.text.toString()
                tags[FieldKey.YEAR] = target.findViewById<TextInputLayout>(ViewIds.edt_year).editText?.text.toString()
                tags[FieldKey.TRACK] = target.findViewById<TextInputLayout>(ViewIds.edt_track).editText?.text.toString()
                tags[FieldKey.LYRICS] = target.findViewById<TextInputLayout>(ViewIds.edt_lyric).editText?.text.toString()

                val activity = target
                // With no song loaded, the click does nothing.
                activity.song?.let { song ->
                    with(activity) {
                        val viewModel = activity.viewModel
                        app.util.Helpers.debug(viewModel, "writeTag() called")
                        // The task runs on the IO dispatcher in viewModelScope, so it is cancelled
                        // if the view model is cleared.
                        viewModel.viewModelScope.launch(context = Dispatchers.IO, block = TagWriteTask(viewModel, song, tags, this))
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
