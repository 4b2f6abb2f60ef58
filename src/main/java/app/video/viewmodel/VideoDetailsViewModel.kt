/*
 * Holds the video list for a folder-details screen. reload() collects the folder's videos again on
 * the IO dispatcher and always replaces the list, even when nothing changed.
 */
package app.video.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vqp.cod.live.video.model.MediaWrapper
import app.util.MediaUtils

class VideoDetailsViewModel : ViewModel() {
    companion object{
        const val TAG = "f.a.a.c.h.p.d"
    }

    var pageIds = ArrayList<Int>()
    // dược update khi dữ liệu mới được thu thập
    val videos = MutableLiveData<ArrayList<MediaWrapper>>()

    fun reload(context: Context, query: String?){
                viewModelScope.launch(Dispatchers.IO){
                    // The same call as the second pass in VideoDetailsLoad, but nothing here
                    // catches a failure or a null query.
                    val collected = MediaUtils.instance.collectVideos(context, arrayOf(query!!), 5, false)
                    withContext(Dispatchers.Main){
                        // The value is assigned on Main because setting it directly must happen on
                        // the main thread.
                        videos.value = collected
                    }
            }
    }
}
