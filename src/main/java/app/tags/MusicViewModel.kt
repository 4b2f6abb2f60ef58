/*
 * Holds the latest search results as LiveData. SearchMusicTask fills it with postValue, so a
 * worker thread can write it.
 */
package app.tags

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The music search results: a header String before each group of songs, albums and artists.
 */
class MusicViewModel : ViewModel() {
    val searchResults = MutableLiveData<List<Any>?>()
}
