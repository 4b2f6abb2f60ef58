package app.video.render

import android.view.View
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * A view the video is drawn on. It reports its surface through [Callback]; a [Holder] binds a
 * player to that surface. Aspect ratios: 0 fit, 1 fill, 2 wrap, 3 match parent, 4 16:9, 5 4:3.
 */
interface IRenderView {
    val view: View

    fun shouldWaitForResize(): Boolean

    fun setVideoSize(videoWidth: Int, videoHeight: Int)

    fun setVideoSampleAspectRatio(videoSarNum: Int, videoSarDen: Int)

    fun setVideoRotation(degree: Int)

    fun setAspectRatio(aspectRatio: Int)

    fun addRenderCallback(callback: Callback)

    fun removeRenderCallback(callback: Callback)

    interface Holder {
        val renderView: IRenderView

        fun attach(mp: IMediaPlayer?)
    }

    interface Callback {
        fun onSurfaceCreated(holder: Holder, width: Int, height: Int)

        fun onSurfaceChanged(holder: Holder, format: Int, width: Int, height: Int)

        fun onSurfaceDestroyed(holder: Holder)
    }
}

/**
 * The size a render view takes inside the given measure specs for a video of the given size,
 * sample ratio, rotation and aspect ratio mode.
 */
fun measureVideo(widthSpec: Int, heightSpec: Int, videoW: Int, videoH: Int, sarNum: Int, sarDen: Int, rotation: Int, aspectRatio: Int): IntArray {
    var w = videoW
    var h = videoH
    if (sarNum > 0 && sarDen > 0) w = w * sarNum / sarDen
    if (rotation == 90 || rotation == 270) { val t = w; w = h; h = t }
    val maxW = View.getDefaultSize(w, widthSpec)
    val maxH = View.getDefaultSize(h, heightSpec)
    if (aspectRatio == 3 || w <= 0 || h <= 0) return intArrayOf(maxW, maxH)
    if (aspectRatio == 2) return intArrayOf(minOf(w, maxW), minOf(h, maxH))
    val ratio = when (aspectRatio) { 4 -> 16f / 9f; 5 -> 4f / 3f; else -> w.toFloat() / h }
    val wider = ratio > maxW.toFloat() / maxH
    // fit keeps the whole frame inside the view, fill covers the view
    val byWidth = if (aspectRatio == 1) !wider else wider
    return if (byWidth) intArrayOf(maxW, (maxW / ratio).toInt()) else intArrayOf((maxH * ratio).toInt(), maxH)
}
