package app.audio.viewmodel

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MusicDetailsViewModel.load(context: Context, displayName: String, sizeEnabled: Int) {
    withContext(Dispatchers.IO) {
        val item = fetchDetails(context, displayName, sizeEnabled)
        // setValue must run on the main thread. Unlike postValue, it updates the value
        // immediately.
        withContext(Dispatchers.Main) {
            details.value = item
        }
    }
}
