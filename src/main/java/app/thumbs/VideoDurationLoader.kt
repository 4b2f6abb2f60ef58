/*
 * Loads a video's duration and resolution off the main thread and writes them into text views,
 * caching results per path. On a cache miss, loadDuration attaches a DurationDrawable to the view
 * that holds a weak reference to a new DurationTask, so the task running for that view can be
 * found again later. DurationTask reads metadata with MediaMetadataRetriever, falls back to
 * FFmpegMediaMetadataRetriever when the duration is still "0", and stores the result in
 * videoCache. In onPostExecute it writes the text only if it is still the view's current task, and
 * every access to videoCache is synchronized on the map.
 */
package app.thumbs

import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.widget.TextView
import app.util.Logger
import wseemann.media.FFmpegMediaMetadataRetriever
import vqp.cod.live.thumb.AsynchTextView
import vqp.cod.live.video.model.videodet
import java.lang.ref.WeakReference

class VideoDurationLoader {
    /**
     * Holds tasks started by loadDuration; an entry is removed only when loadDuration cancels that
     * task for a view.
     */
    private val tasks = ArrayList<AsyncTask<*, *, *>>()
    /**
     * Keyed by path.hashCode(), not the path itself. It is written by DurationTask on a background
     * thread and read by loadDuration, and both lock on this map.
     */
    private val videoCache = HashMap<Int, videodet>()

    fun loadDuration(res: Resources, path: String, txtDuration: AsynchTextView, resolutionView: AsynchTextView?) {
        synchronized(videoCache) {
            val cacheInfo = videoCache[path.hashCode()]
            if (cacheInfo == null) {
                Logger.debug(this, "LOADED FROM NATIVE")
                var shouldCreate = true
                val runningTask = getLoadingTask(txtDuration)
                if (runningTask != null) {
                    val runningPath = runningTask.path
                    // A task already bound to this view is kept only when its path is the same
                    // String object, since !== compares references. Otherwise it is cancelled and
                    // dropped, so its result cannot land on a view that now shows another video.
                    shouldCreate = if (runningPath == null || runningPath !== path) {
                        tasks.remove(runningTask)
                        runningTask.cancel(true)
                        true
                    } else {
                        false
                    }
                }
                if (shouldCreate) {
                    val task = DurationTask(txtDuration, resolutionView)
                    tasks.add(task)
                    txtDuration.setImageDrawable(DurationDrawable(res, task))
                    task.execute(path)
                }
            } else {
                Logger.debug(this, "LOADED FROM CACHE")
                txtDuration.text = cacheInfo.dur
                if (resolutionView != null) {
                    val resolution = cacheInfo.width + cacheInfo.height
                    resolutionView.text = resolution
                }
            }
        }
    }

    /**
     * Returns the task recorded in the view's downloadedDrawable. It returns null when the view is
     * null, when the drawable is not a DurationDrawable, or when the weak reference has been
     * cleared.
     */
    private fun getLoadingTask(imageView: AsynchTextView?): DurationTask? {
        return if (imageView != null) {
            val drawable = imageView.downloadedDrawable
            if (drawable is DurationDrawable) {
                drawable.taskRef.get()
            } else null
        } else null
    }

    /**
     * Both views are held weakly, so a pending task does not keep a discarded view alive.
     */
    internal inner class DurationTask constructor(textDuration: AsynchTextView, resolutionView: AsynchTextView?) :
            AsyncTask<String, Any?, Any?>() {
        private val viewRef: WeakReference<AsynchTextView>
        private var secondaryViewRef: WeakReference<AsynchTextView>? = null
        var path: String? = null
            private set

        // Read duration and resolution in background.
        protected override fun doInBackground(vararg params: String?): videodet? {
            if (isCancelled) {
                return null
            }
            val path = params[0].also { this.path = it }
            // "0" stands for no duration and triggers the FFmpegMediaMetadataRetriever fallback below.
            var duration = "0"
            var height: String? = null
            var width: String? = null
            // The outer try catches failures in the FFmpeg fallback. When the fallback fails, the
            // values from the first retriever, or the defaults, are kept.
            try {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(path)
                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    retriever.release()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                if (isCancelled) {
                    return null
                }
                if (duration == "0") {
                    val fFmpegMeta = FFmpegMediaMetadataRetriever()
                    fFmpegMeta.setDataSource(path)
                    duration = fFmpegMeta.extractMetadata("duration")
                    height = fFmpegMeta.extractMetadata("video_height")
                    width = fFmpegMeta.extractMetadata("video_width")
                    fFmpegMeta.release()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            if (isCancelled) {
                return null
            }
            // If both retrievers fail, duration stays "0", parses to 0 and is formatted as a zero
            // duration.
            val formattedDuration = app.util.PlayerHelpers.formatDuration(java.lang.Long.parseLong(duration))
            val details = videodet(formattedDuration, width, height)
            // The entry is cached before onPostExecute runs. A later loadDuration call for the
            // same path is therefore served from the cache even if this task's own view has moved
            // on.
            synchronized(videoCache) { videoCache.put(path.hashCode(), details) }
            return details
        }

        override fun onPostExecute(result: Any?) {
            if (!isCancelled && result != null && viewRef != null) {
                val textView = viewRef.get()
                var resolutionView: TextView? = null
                if (secondaryViewRef != null) {
                    resolutionView = secondaryViewRef!!.get()
                }
                if (textView != null) {
                    // The view may have been rebound to a newer task since this one started; only
                    // the task its drawable points to writes the text.
                    val task = getLoadingTask(textView)
                    // Change text only if this AsyncTask is currently set to this view.
                    val details = result as videodet
                    if (this === task) {
                        textView.setText(details.dur)
                        if (resolutionView != null) {
                            val resolution = details.width + details.height
                            resolutionView.text = resolution
                        }
                    }
                }
            }
        }

        init {
            viewRef = WeakReference(textDuration)
            // secondaryViewRef stays null when no resolution view is given, and onPostExecute then
            // updates only the duration.
            if (resolutionView != null) {
                secondaryViewRef = WeakReference(resolutionView)
            }
        }
    }

    internal class DurationDrawable constructor(res: Resources, task: DurationTask) :
            BitmapDrawable(res) {
        val taskRef: WeakReference<DurationTask>

        init {
            taskRef = WeakReference(task)
        }
    }

    companion object {
        private const val TAG = "a"

        /**
         * Created on the first getInstance call and reused afterwards, so all callers share the
         * same tasks list and videoCache.
         */
        private var instance: VideoDurationLoader? = null
        fun getInstance(): VideoDurationLoader {
            if (instance == null) {
                instance = VideoDurationLoader()
            }
            return instance!!
        }
    }
}
