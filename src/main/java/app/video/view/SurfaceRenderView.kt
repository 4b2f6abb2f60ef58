package app.video.view

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import app.video.render.IRenderView
import app.video.render.measureVideo
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Draws the video on a SurfaceView; the player is given its SurfaceHolder. A SurfaceView cannot
 * rotate its content, so rotation only swaps the measured sides.
 */
class SurfaceRenderView(context: Context) : SurfaceView(context), IRenderView, SurfaceHolder.Callback {
    private val callbacks = ArrayList<IRenderView.Callback>()
    private var created = false
    private var videoW = 0
    private var videoH = 0
    private var sarNum = 0
    private var sarDen = 0
    private var rotationDegree = 0
    private var aspect = 0
    private val renderHolder = object : IRenderView.Holder {
        override val renderView: IRenderView get() = this@SurfaceRenderView

        override fun attach(mp: IMediaPlayer?) {
            mp?.setDisplay(holder)
        }
    }

    init {
        holder.addCallback(this)
    }

    override val view get() = this

    override fun shouldWaitForResize() = true

    override fun setVideoSize(videoWidth: Int, videoHeight: Int) {
        videoW = videoWidth
        videoH = videoHeight
        holder.setFixedSize(videoWidth, videoHeight)
        requestLayout()
    }

    override fun setVideoSampleAspectRatio(videoSarNum: Int, videoSarDen: Int) {
        sarNum = videoSarNum
        sarDen = videoSarDen
        requestLayout()
    }

    override fun setVideoRotation(degree: Int) {
        rotationDegree = degree
        requestLayout()
    }

    override fun setAspectRatio(aspectRatio: Int) {
        aspect = aspectRatio
        requestLayout()
    }

    override fun addRenderCallback(callback: IRenderView.Callback) {
        callbacks.add(callback)
        if (created) callback.onSurfaceCreated(renderHolder, width, height)
    }

    override fun removeRenderCallback(callback: IRenderView.Callback) {
        callbacks.remove(callback)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = measureVideo(widthMeasureSpec, heightMeasureSpec, videoW, videoH, sarNum, sarDen, rotationDegree, aspect)
        setMeasuredDimension(size[0], size[1])
    }

    override fun surfaceCreated(h: SurfaceHolder) {
        created = true
        ArrayList(callbacks).forEach { it.onSurfaceCreated(renderHolder, 0, 0) }
    }

    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {
        ArrayList(callbacks).forEach { it.onSurfaceChanged(renderHolder, format, width, height) }
    }

    override fun surfaceDestroyed(h: SurfaceHolder) {
        created = false
        ArrayList(callbacks).forEach { it.onSurfaceDestroyed(renderHolder) }
    }
}
