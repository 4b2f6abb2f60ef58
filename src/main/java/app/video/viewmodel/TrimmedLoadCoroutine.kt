/*
 * Collects videos from a single folder on the IO dispatcher, fills the view model's detail map on
 * the first run only, then publishes the list on the main thread.
 */
package app.video.viewmodel

import android.content.Context
import app.util.MediaUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TrimmedLoadCoroutine(private val viewModel: VideoTrimmedViewModel, private val context: Context?, private val folder: String?) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            // folder must be non-null; the !! throws NullPointerException otherwise.
            val collectVideos = MediaUtils.instance.collectVideos(context, arrayOf(folder!!), 5, false)
            // Once loaded is set it stays true, so details are never loaded if the first list had
            // 200 or more videos.
            if (!viewModel.loaded) {
                // Details are only loaded once, and only for small lists
                if (collectVideos.size < 200) {
                    viewModel.details.putAll(
                        MediaUtils.instance.loadVideoDetails(
                            context,
                            collectVideos
                        )
                    )
                }
                viewModel.loaded = true
            }
            // setValue requires the main thread, and details are filled before this runs.
            withContext(Dispatchers.Main) {
                viewModel.mediaList.setValue(collectVideos)
            }
        }
    }
}
