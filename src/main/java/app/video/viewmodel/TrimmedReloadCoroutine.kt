/*
 * Refreshes the folder's video list without touching the detail map or the loaded flag.
 */
package app.video.viewmodel

import android.content.Context
import app.util.MediaUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TrimmedReloadCoroutine(private val viewModel: VideoTrimmedViewModel, private val context: Context?, private val folder: String?) {
    suspend operator fun invoke() {
        // No IO switch is made here, so collection runs on the caller's dispatcher.
        val collectVideos = MediaUtils.instance.collectVideos(context, arrayOf(folder!!), 5, false)
        withContext(Dispatchers.Main) {
            viewModel.mediaList.setValue(collectVideos)
        }
    }
}
