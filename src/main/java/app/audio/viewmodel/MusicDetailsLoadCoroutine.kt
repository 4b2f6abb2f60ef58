/*
 * Fetches media details for an id and type on the IO dispatcher, then returns to the main
 * dispatcher to assign the result to songs. MusicDetailsLoadCoroutine wraps that load as a
 * coroutine body.
 */
package app.audio.viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MusicDetailsViewModel.load(context: Context, mediaId: String?, mediaType: Int) {
    withContext(Dispatchers.IO) {
        val item = fetchDetails(context, mediaId, mediaType)
        withContext(Dispatchers.Main) {
            songs.value = item
        }
    }
}

/** The first load as a coroutine body, for launch(block = ...). */
fun MusicDetailsLoadCoroutine(viewModel: MusicDetailsViewModel, context: Context, mediaId: String?, mediaType: Int):
        suspend CoroutineScope.() -> Unit = { viewModel.load(context, mediaId, mediaType) }
