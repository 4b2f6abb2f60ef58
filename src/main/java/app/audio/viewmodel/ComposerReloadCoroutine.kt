/*
 * Fetches composer counts on the IO dispatcher and posts them to composers for observers.
 */
package app.audio.viewmodel

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ComposerViewModel.reload(context: Context) {
    withContext(Dispatchers.IO) {
        composers.postValue(loadComposers(context))
    }
}
