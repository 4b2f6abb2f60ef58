/*
 * Gives MusicTrimmedFragViewModel a load step that posts the found audio files to its files
 * LiveData.
 */
package app.audio.cutter

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Runs in viewModelScope, so the load is cancelled when the view model is cleared.
 */
fun MusicTrimmedFragViewModel.load() {
    viewModelScope.launch {
        files.postValue(loadAudioFiles())
    }
}
