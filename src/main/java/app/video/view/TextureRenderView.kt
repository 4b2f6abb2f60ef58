package app.video.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import app.video.render.IRenderView
import app.video.render.measureVideo
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Draws the video on a TextureView; the player gets a Surface made from its texture.
 */
class TextureRenderView(context: Context) : TextureView(context), IRenderView, TextureView.SurfaceTextureListener {
    private val callbacks = ArrayList<IRenderView.Callback>()
    private var surface: Surface? = null
    private var videoW = 0
    private var videoH = 0
    private var sarNum = 0
    private var sarDen = 0
    private var rotationDegree = 0
    private var aspect = 0
    private val holder = SurfaceHolder()

    init {
        surfaceTextureListener = this
    }

    inner class SurfaceHolder : IRenderView.Holder {
        override val renderView: IRenderView get() = this@TextureRenderView

        override fun attach(mp: IMediaPlayer?) {
            mp?.setSurface(surface)
        }
    }

    fun getSurfaceHolder(): IRenderView.Holder = holder

    override val view get() = this

    override fun shouldWaitForResize() = false

    override fun setVideoSize(videoWidth: Int, videoHeight: Int) {
        videoW = videoWidth
        videoH = videoHeight
        requestLayout()
    }

    override fun setVideoSampleAspectRatio(videoSarNum: Int, videoSarDen: Int) {
        sarNum = videoSarNum
        sarDen = videoSarDen
        requestLayout()
    }

    override fun setVideoRotation(degree: Int) {
        rotationDegree = degree
        rotation = degree.toFloat()
    }

    override fun setAspectRatio(aspectRatio: Int) {
        aspect = aspectRatio
        requestLayout()
    }

    override fun addRenderCallback(callback: IRenderView.Callback) {
        callbacks.add(callback)
        surface?.let { callback.onSurfaceCreated(holder, width, height) }
    }

    override fun removeRenderCallback(callback: IRenderView.Callback) {
        callbacks.remove(callback)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = measureVideo(widthMeasureSpec, heightMeasureSpec, videoW, videoH, sarNum, sarDen, rotationDegree, aspect)
        setMeasuredDimension(size[0], size[1])
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        ArrayList(callbacks).forEach { it.onSurfaceCreated(holder, width, height) }
        ArrayList(callbacks).forEach { it.onSurfaceChanged(holder, 0, width, height) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        ArrayList(callbacks).forEach { it.onSurfaceChanged(holder, 0, width, height) }
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        ArrayList(callbacks).forEach { it.onSurfaceDestroyed(holder) }
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
