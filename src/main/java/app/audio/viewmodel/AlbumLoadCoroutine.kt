/*
 * Runs the album query on the IO dispatcher within viewModelScope, posts the resulting list, then
 * clears the loading flag.
 */
package app.audio.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun AlbumViewModel.load(context: Context) {
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            albums.postValue(queryAlbums(context))
            loading.postValue(false)
        }
    }
}
