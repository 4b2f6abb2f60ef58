/*
 * Builds the full video list for search. It queries the MediaStore external video table for each
 * file path, wraps each path in a MediaWrapper, and hands the list to the SearchVideoViewModel. It
 * then flags the list as loaded, which search() checks before it runs.
 */
package app.video.viewmodel

import android.content.Context
import android.provider.MediaStore
import vqp.cod.live.video.model.MediaWrapper

class LoadAllVideos(private val owner:SearchVideoViewModel, private val context: Context?) {

    fun load(){
        val results = ArrayList<MediaWrapper>()
        try {
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                    MediaStore.Video.VideoColumns.DATA
            )
            // With a null context the query is skipped, so the owner gets an empty list but is
            // still flagged as loaded.
            val cursor = context?.contentResolver?.query(
                    uri, projection, null, null, null
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val pathCol = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                    // The loop runs getCount() times starting from the first row, so each row is
                    // read exactly once.
                    for (ii in 0 until cursor.getCount()) {
                        val path = cursor.getString(pathCol);
                        results.add(MediaWrapper(path))
                        cursor.moveToNext();
                    }
                }
                cursor.close()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        // These lines also run after an exception, so the owner keeps whatever rows were read.
        // postValue lets load() be called off the main thread.
        owner.allVideos=results
        owner.allVideoLoaded.postValue(true)
    }

}
