/*
 * Holds the trimmed video list as LiveData, plus a detail map and a loaded flag that the load
 * coroutine fills once.
 */
package app.video.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import vqp.cod.live.video.model.MediaWrapper
import vqp.cod.live.video.model.videodet

class VideoTrimmedViewModel : ViewModel() {
    val details: HashMap<Int, videodet> = HashMap()
    val mediaList = MutableLiveData<ArrayList<MediaWrapper>>()
    @JvmField
    var loaded = false

    companion object {
        const val TAG = "f.a.a.c.h.p.o"
    }
}
