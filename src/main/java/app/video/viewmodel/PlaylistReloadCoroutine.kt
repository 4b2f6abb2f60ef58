/*
 * Reloads playlists on the IO dispatcher and posts them, so observers receive the result on the
 * main thread.
 */
package app.video.viewmodel

import android.content.Context
import app.video.viewmodel.PlaylistViewModel as VideoPlaylistViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlaylistReloadCoroutine(private val viewModel: VideoPlaylistViewModel, private val context: Context?) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            // The context must be non-null here, or this throws NullPointerException.
            viewModel.playlists.postValue(viewModel.loadPlaylists(context!!))
        }
    }
}
