package app.tags

import android.content.Context
import android.media.MediaScannerConnection
import app.filebrowser.model.Song
import app.util.PlayerHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.Helpers
import org.greenrobot.eventbus.EventBus
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.TagOptionSingleton
import org.jaudiotagger.tag.images.AndroidArtwork
import org.jaudiotagger.tag.images.Artwork
import java.io.File
import java.io.IOException

/**
 * Writes the given tag values and the optional artwork in state.artworkFile into the file at track.path,
 * then rescans that path. It is the block of the coroutine launched to save the tags.
 */
internal class TagWriteTask(
    private val state: TagEditState,
    private val track: Song,
    private val tags: Map<FieldKey, String?>?,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    lateinit var scope: CoroutineScope

    override suspend fun invoke(launched: CoroutineScope) {
        scope = launched
        writeTags()
    }
    suspend fun writeTags() {
        try {
            val path = track.path
            try {
                val audioFile = AudioFileIO.read(File(path))
                // A file without a tag gets a new default one, and assigning it back lets commit
                // write it.
                val tag = audioFile.tagOrCreateAndSetDefault
                audioFile.tag = tag
                TagOptionSingleton.getInstance().isAndroid = true
                tags?.forEach { (key, value) ->

                    // Null values are skipped, so those fields keep their current content.
                    if (value != null) {
                        // Each field has its own try, so one rejected value doesn't stop the rest.
                        try {
                            Helpers.debug(scope, "set key $key , set value $value")
                            tag.setField(key, value)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                state.artworkFile?.let { file ->
                    val artwork: Artwork = AndroidArtwork()
                    try {
                        Helpers.debug(scope, "path ${file.absolutePath}")
                        artwork.setFromFile(file)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // the existing artwork is kept when the new image can't be read
                        return@let
                    }
                    try {
                        // Old artwork is removed first, so the file ends up holding only the new
                        // image.
                        if (tag.artworkList != null) {
                            tag.deleteArtworkField()
                        }
                        tag.setField(artwork)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                audioFile.commit()
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Nothing was written, so there is nothing to rescan and no success to report.
                return
            }
            if (state.artworkFile != null) {
                val albumId = track.albumId
                if (albumId > -1) {
                    PlayerHelpers.clearAlbumArtCache(context, albumId)
                }
            }
            withContext(Dispatchers.Main) {
                // rescan so the media store picks up the new tags
                MediaScannerConnection.scanFile(context, arrayOf(path), null) { _, _ ->
                    state.status.postValue(true)
                    EventBus.getDefault().post("filedel")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
