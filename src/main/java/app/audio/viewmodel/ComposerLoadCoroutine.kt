/*
 * Runs the view model's loadComposers on the IO dispatcher within viewModelScope and posts its
 * result to composers.
 */
package app.audio.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun ComposerViewModel.load(context: Context) {
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            composers.postValue(loadComposers(context))
        }
    }
}
