/*
 * Loads the videos of one folder path in two passes. It first posts a list from
 * getVideosInFolders, then collects again with collectVideos. The second result replaces the first
 * only when the counts differ.
 */
package app.video.viewmodel

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.MediaUtils

class VideoDetailsLoad(private val viewModel:VideoDetailsViewModel, private val context: Context, private val query:String?) {

    suspend fun load(){
        withContext(Dispatchers.IO){
            var videosFound = 0
            try {
                // A null query throws here, and the exception is caught. The second pass throws
                // the same way, so both passes only log.
                val videos = MediaUtils.instance.getVideosInFolders(context, arrayOf(query!!), 5, false)
                if (videos != null) {
                    videosFound = videos.size
                    viewModel.videos.postValue(videos)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val collected = MediaUtils.instance.collectVideos(context, arrayOf(query!!), 5, false)
                // For example, if the first pass found 3 videos and collectVideos returns 5, the
                // value is replaced. If the first pass failed or returned null, videosFound stays
                // 0, so any non-empty result is set.
                if (videosFound != collected.size) {
                    withContext(Dispatchers.Main){
                        viewModel.videos.value = collected
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

}
