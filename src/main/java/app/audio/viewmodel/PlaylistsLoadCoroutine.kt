package app.audio.viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** The first load of the playlists as a coroutine body, for launch(block = ...). */
fun PlaylistsLoadCoroutine(viewModel: PlaylistViewModel, context: Context): suspend CoroutineScope.() -> Unit =
    { viewModel.loadPlaylists(context) }
