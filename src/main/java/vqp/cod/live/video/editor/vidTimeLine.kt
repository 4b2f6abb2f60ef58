/*
 * Draws a strip of up to eight frames of a video behind two trim handles and shades the parts
 * outside the range. setVideoPath reads the length and starts a thread that pulls frames and posts
 * each one to the UI thread, so the frames list is only changed there; stopProgress interrupts
 * that thread. A touch picks a handle on down, moves it through setProgressLeft or
 * setProgressRight, which clamp so that left never passes right, and reports each change and the
 * release to the delegate.
 */
package vqp.cod.live.video.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The video editor's timeline: a strip of frames of the video with two handles, the start (left)
 * and the end (right) of the trim. Both progress values are fractions of the video's length; the
 * handles cannot cross. Dragging a handle tells the delegate.
 */
class vidTimeLine(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface Delegate {
        fun onTrackingStopped(leftProgress: Boolean, progress: Float)
        fun onTrackingStarted()
        fun onLeftProgressChanged(progress: Float)
        fun onRightProgressChanged(progress: Float)
    }

    /** Length of the video in ms, 0 until setVideoPath has read it. */
    var videoLength = 0L
        private set

    private var delegate: Delegate? = null
    private var progressLeft = 0f
    private var progressRight = 1f
    // 0 none, 1 the left handle, 2 the right handle
    private var dragging = 0
    /**
     * Handle width, 12 dp in pixels. The strip is inset by this width on both sides.
     */
    private val handleWidth = 12 * resources.displayMetrics.density
    private val frames = ArrayList<Bitmap>()
    private var frameLoader: Thread? = null
    private val framePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val handlePaint = Paint().apply { color = Color.rgb(255, 111, 0) }
    private val shadePaint = Paint().apply { color = Color.argb(160, 0, 0, 0) }

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    fun setProgressLeft(progress: Float) {
        // Clamped against the other handle: with right at 0.6, setting left to 0.8 gives 0.6.
        progressLeft = progress.coerceIn(0f, progressRight)
        invalidate()
    }

    fun setProgressRight(progress: Float) {
        progressRight = progress.coerceIn(progressLeft, 1f)
        invalidate()
    }

    /** Reads the length of the video and loads its frames in the background. */
    fun setVideoPath(path: String) {
        stopProgress()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            videoLength = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            e.printStackTrace()
            videoLength = 0L
            // Released here because no loader thread will run to release it.
            retriever.release()
            return
        }
        progressLeft = 0f
        progressRight = 1f
        val length = videoLength
        val loader = Thread {
            try {
                for (i in 0 until FRAME_COUNT) {
                    if (Thread.interrupted()) break
                    // Frame i is taken at i/8 of the length, in microseconds: with 80000 ms, frame
                    // 3 is at 30000000 µs, the nearest sync frame. Frames that cannot be read are
                    // skipped.
                    val frame = retriever.getFrameAtTime(length * 1000 * i / FRAME_COUNT, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
                    // Posted so that the frames list and invalidate are touched only on the UI
                    // thread.
                    post {
                        frames.add(frame)
                        invalidate()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The thread releases the retriever whether it ends, fails or is interrupted.
                retriever.release()
            }
        }
        frameLoader = loader
        frames.clear()
        loader.start()
    }

    /** Stops loading frames. */
    fun stopProgress() {
        frameLoader?.interrupt()
        frameLoader = null
    }

    /**
     * xOf and progressOf map between each other: width 1000 and handle 36 give progress 0.5 at x =
     * 36 + 0.5 * 928 = 500.
     */
    private fun xOf(progress: Float): Float = handleWidth + progress * (width - 2 * handleWidth)

    private fun progressOf(x: Float): Float = ((x - handleWidth) / (width - 2 * handleWidth)).coerceIn(0f, 1f)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are ignored until a length is known and the view is wider than both handles.
        if (videoLength <= 0 || width <= 2 * handleWidth) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val left = xOf(progressLeft)
                val right = xOf(progressRight)
                dragging = when {
                    // Each handle's touch zone reaches two handle widths outward. Where the zones
                    // overlap, the left handle is checked first and wins.
                    event.x in (left - 2 * handleWidth)..(left + handleWidth) -> 1
                    event.x in (right - handleWidth)..(right + 2 * handleWidth) -> 2
                    else -> 0
                }
                if (dragging == 0) return false
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                delegate?.onTrackingStarted()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging == 1) {
                    setProgressLeft(progressOf(event.x))
                    delegate?.onLeftProgressChanged(progressLeft)
                } else if (dragging == 2) {
                    setProgressRight(progressOf(event.x))
                    delegate?.onRightProgressChanged(progressRight)
                }
                return dragging != 0
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging == 0) return false
                val left = dragging == 1
                dragging = 0
                delegate?.onTrackingStopped(left, if (left) progressLeft else progressRight)
                return true
            }
        }
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val top = 0f
        val bottom = height.toFloat()
        val stripWidth = width - 2 * handleWidth
        if (frames.isNotEmpty() && stripWidth > 0) {
            // Each frame slot is one eighth of the strip, so frames that are still loading leave
            // the right side empty.
            val frameWidth = stripWidth / FRAME_COUNT
            val dst = Rect()
            frames.forEachIndexed { i, frame ->
                val x = handleWidth + i * frameWidth
                dst.set(x.toInt(), 0, (x + frameWidth).toInt(), height)
                canvas.drawBitmap(frame, null, dst, framePaint)
            }
        }
        val left = xOf(progressLeft)
        val right = xOf(progressRight)
        // the parts outside the trim are shaded
        canvas.drawRect(handleWidth, top, left, bottom, shadePaint)
        canvas.drawRect(right, top, width - handleWidth, bottom, shadePaint)
        // The handles sit just outside the range: the left one ends at the left x, and the right
        // one starts at the right x.
        canvas.drawRect(left - handleWidth, top, left, bottom, handlePaint)
        canvas.drawRect(right, top, right + handleWidth, bottom, handlePaint)
    }

    companion object {
        private const val FRAME_COUNT = 8
    }
}
