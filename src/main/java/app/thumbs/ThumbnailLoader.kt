package app.thumbs

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.provider.MediaStore
import android.widget.ImageView
import app.util.MediaUtils
import wseemann.media.FFmpegMediaMetadataRetriever
import com.nostra13.universalimageloader.core.ImageLoader
import vqp.cod.live.R
import java.io.File
import java.lang.ref.WeakReference

/**
 * Retrieves thumbnail bitmaps for video paths in background tasks and keeps track of them.
 */
class ThumbnailLoader {
    val tasks = ArrayList<AsyncTask<*, *, *>>()

    /**
     * Used to identify which AsyncTask is currently associated with the given view.
     * @param view view that we gonna put the image on
     * @return the task loading into the view, or null
     */
    private fun getLoadingTask(view: ImageView?): ThumbnailTask? {
        return if (view != null) {
            val drawable = view.drawable
            if (drawable is ThumbnailDrawable) {
                drawable.taskRef.get()
            } else null
        } else null
    }

    /**
     * Only RUNNING tasks are cancelled. Pending ones are just dropped from the list.
     */
    fun cancelAll() {
        for (task in tasks) {
            if (task != null) {
                if (task.status == AsyncTask.Status.RUNNING) {
                    task.cancel(true)
                }
            }
        }
        tasks.clear()
    }

    internal inner class ThumbnailTask(imageView: ImageView, private val context: Context)
        : AsyncTask<String, Any?, Any?>() {
        private val imageViewRef: WeakReference<ImageView>
        var path: String? = null
            private set

        /**
         * Sources are tried in order: the MediaStore thumbnail, then a MediaMetadataRetriever
         * frame, then an FFmpegMediaMetadataRetriever frame. Each later source runs only while bitmap is still null,
         * and any failure falls through to the next.
         */
        override fun doInBackground(vararg params: String?): Bitmap? {
            if (isCancelled) {
                return null
            }
            var bitmap: Bitmap? = null
            val path = params[0].also { this.path = it }
            // The width in pixels is passed with every bitmap to H0.
            val width = context.resources
                    .getDimensionPixelSize(R.dimen.grid_card_thumb_width)
            val height = context.resources
                    .getDimensionPixelSize(R.dimen.grid_card_thumb_height)
            try {
                // Bitmap from ContentResolver thumbnails
                val utils = MediaUtils.instance
                // A null path throws here, and the catch below turns that into a fallback attempt.
                val id = utils.findVideoId(path!!, context.contentResolver)
                // An id of 0 or less means the file was not found in MediaStore.
                if (id > 0L) {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                    if (isCancelled) {
                        return null
                    }
                    bitmap = app.util.PlayerHelpers.scaleToWidth(bitmap, width)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (isCancelled) {
                return null
            }
            if (bitmap == null) {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                try {
                    mediaMetadataRetriever.setDataSource(path)
                    // The frame time is derived from the reported duration through chooseBitrate.
                    val thumbnailTime = MediaUtils.instance.chooseBitrate(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    if (isCancelled) {
                        return null
                    }
                    bitmap = app.util.PlayerHelpers.scaleToWidth(mediaMetadataRetriever.getFrameAtTime(thumbnailTime), width)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    mediaMetadataRetriever.release()
                }
            }
            if (isCancelled) {
                return null
            }
            if (bitmap == null) {
                val fFmpegMeta = FFmpegMediaMetadataRetriever()
                try {
                    fFmpegMeta.setDataSource(path)
                    val thumbnailTime = MediaUtils.instance.chooseBitrate(fFmpegMeta.extractMetadata("duration"))
                    if (isCancelled) {
                        return null
                    }
                    bitmap = app.util.PlayerHelpers.scaleToWidth(fFmpegMeta.getFrameAtTime(thumbnailTime), width)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    fFmpegMeta.release()
                }
            }
            if (isCancelled) {
                return null
            }
            if (bitmap != null) {
                // Also update cache
                try {
                    val videoFileUri = Uri.fromFile(File(path))
                    ImageLoader.getInstance().memoryCache.put(videoFileUri.toString(), bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (isCancelled) {
                return null
            }
            return bitmap
        }

        /**
         * Gives our image view the associated bitmap.
         * @param bitmap the loaded thumbnail
         */
        override fun onPostExecute(bitmap: Any?) {
            // The bitmap is set only if the view is alive and still owned by this task, so a
            // recycled view keeps its newer image.
            if (!isCancelled && bitmap != null && imageViewRef != null) {
                val imageView = imageViewRef.get()
                if (imageView != null) {
                    val task = getLoadingTask(imageView)
                    // Change photo only if this AsyncTask is currently set to this image wrapper.
                    if (this === task) {
                        imageView.setImageBitmap(bitmap as Bitmap?)
                    }
                }
            }
        }

        init {
            imageViewRef = WeakReference(imageView)
        }
    }

    /**
     * A BitmapDrawable that remembers the task loading a thumbnail into an ImageView.
     */
    internal class ThumbnailDrawable(res: Resources, task: ThumbnailTask) : BitmapDrawable(res) {
        /**
         * A weak reference, so the drawable does not keep a finished task alive.
         */
        val taskRef: WeakReference<ThumbnailTask>
        init {
            taskRef = WeakReference(task)
        }
    }

    companion object {
        private var instance: ThumbnailLoader? = null
        private const val TAG = "d"
        /**
         * Lazily creates one shared loader on first call.
         */
        fun getInstance(): ThumbnailLoader {
            if (instance == null) {
                instance = ThumbnailLoader()
            }
            return instance!!
        }
    }
}
