/*
 * Loads genres with track counts on the IO dispatcher and posts them to genres.
 */
package app.audio.viewmodel

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GenreViewModel.load(context: Context) {
    withContext(Dispatchers.IO) {
        genres.postValue(loadGenres(context))
    }
}
