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
    /**
     * target must be a TagEditActivity for every index, or the cast throws.
     */
    override fun onClick(view: View) {
        /* 0 and 1 pick a new cover image, 2 saves the tags */
        when(index) {
            0 -> TagEditActivity.launchImagePicker(target as TagEditActivity)
            1 -> TagEditActivity.launchImagePicker(target as TagEditActivity)
            2 -> {
                // Every field is stored, including empty ones, so cleared fields are written as
                // empty values.
                val tagDb = EnumMap<FieldKey, String>(FieldKey::class.java)
                tagDb[FieldKey.TITLE] = (target as TagEditActivity).findViewById<TextInputLayout>(ViewIds.edt_title).editText?.text.toString()
                tagDb[FieldKey.ALBUM] = (target as TagEditActivity).findViewById<TextInputLayout>(ViewIds.edt_album).editText?.text.toString()
                tagDb[FieldKey.ARTIST] = (target as TagEditActivity).findViewById<TextInputLayout>(ViewIds.edt_artist).editText?.text.toString()
                tagDb[FieldKey.YEAR] = (target as TagEditActivity).findViewById<TextInputLayout>(ViewIds.edt_year).editText?.text.toString()
                tagDb[FieldKey.TRACK] = (target as TagEditActivity).findViewById<TextInputLayout>(ViewIds.edt_track).editText?.text.toString()
                // Lyrics are not pre-filled in onCreate, so this saves whatever was typed there.
                tagDb[FieldKey.LYRICS] = (target as TagEditActivity).findViewById<TextInputLayout>(ViewIds.edt_lyric).editText?.text.toString()

                val activity = (target as TagEditActivity)
                // Without a song, nothing is written.
                activity.song?.let { song ->
                    with(activity) {
                        val viewModel = activity.viewModel
                        app.util.Helpers.debug(viewModel, "writeTag() called")
                        // The write runs on the IO dispatcher in viewModelScope, so it survives
                        // activity recreation and is cancelled only when the ViewModel is cleared.
                        viewModel.viewModelScope.launch(context = Dispatchers.IO) {
                            TagWriteTask(viewModel, song, tagDb, this@with).also { it.scope = this }.invokeSuspend()
                        }
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
