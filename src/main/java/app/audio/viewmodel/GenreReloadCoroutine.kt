package app.audio.viewmodel

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This does the same work as load: it queries on IO and posts the result.
 */
internal suspend fun GenreViewModel.reload(context: Context) {
    withContext(Dispatchers.IO) {
        genres.postValue(loadGenres(context))
    }
}
