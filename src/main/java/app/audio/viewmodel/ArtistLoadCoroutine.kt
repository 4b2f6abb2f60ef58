/*
 * Runs queryArtists on the IO dispatcher within viewModelScope and posts the resulting list to
 * artists.
 */
package app.audio.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun ArtistViewModel.load(context: Context) {
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            artists.postValue(queryArtists(context))
        }
    }
}
