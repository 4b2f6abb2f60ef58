/*
 * On the IO dispatcher, the view model collects items and then loads their details before posting
 * the list. Any exception skips the post, so observers keep their previous value.
 */
package app.video.viewmodel

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadVideoFolderCoroutine(private val viewModel:VideoFolderViewModel, private val context: Context) {

    suspend fun load(){
        withContext(Dispatchers.IO){
            try {
                val videos = viewModel.collectItems(context)

                    viewModel.loadDetails(context, videos)

                viewModel.videos.postValue(videos)
            }catch (e: Exception){
                // lỗi được bỏ qua
            }

            }
    }
}
