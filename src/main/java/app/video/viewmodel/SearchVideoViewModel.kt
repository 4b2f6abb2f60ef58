package app.video.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import vqp.cod.live.video.model.MediaWrapper
import vqp.cod.live.video.model.videodet

/**
 * Holds every collected video path and filters them by a text query on the IO dispatcher.
 */
class SearchVideoViewModel : ViewModel() {
    // chứa tất cả đường dẫn của các video
    var allVideos = ArrayList<MediaWrapper>()
    // dược thay đổi khi hoàn tất thu thập video
    val allVideoLoaded = MutableLiveData<Boolean>()
    // kết quả tìm kiếm.
    val searchResults=MutableLiveData<ArrayList<MediaWrapper>>()
    var selectedIds = ArrayList<Int>()
    val detailsById = HashMap<Int, videodet>()

    init {
        // search() reads this with !!, so it must be non-null before any call; false means queries
        // are ignored.
        allVideoLoaded.value = false
    }

    fun search(query:String){
       // Until loading posts true, the query is dropped and searchResults keeps its previous
       // value.
       if(allVideoLoaded.value!!){
              viewModelScope.launch(Dispatchers.IO) {
                  val results = ArrayList<MediaWrapper>()
                  allVideos.forEach {
                      // Files deleted since the scan are left out of the results.
                      val isAdd = File(it.path).exists()
                      if(isAdd){
                          val path = it.path.lowercase()
                          if(path.contains(
                                  query.lowercase())
                          ){
                              results.add(it)
                          }else{
                              // không khớp cả chuỗi thì thử từng từ của truy vấn
                              val words = query.split(" ")
                              // A single-word query already failed the whole-string test, so only
                              // multi-word queries try each word, e.g. "cat clip" matches any path
                              // containing "cat".
                              if(words.size > 1){
                                  for (word in words) {
                                      // Empty words (doubled or trailing spaces) are skipped, as they are in every path.
                                      if(word.isNotEmpty() && path.contains(word.lowercase())){
                                          if(!results.contains(it)){
                                              results.add(it)
                                          }
                                          break
                                      }
                                  }
                              }
                              }
                           }
                       }
                       // postValue is used because this runs off the main thread.
                       searchResults.postValue(results)
             }
       }
    }
}
