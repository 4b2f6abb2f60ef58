package app.video.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Player statistics in a table (prepare time, position, video size), refreshed every 500 ms while
 * a player is bound. Message 1 is the refresh.
 */
class DeveloperView(val context: Context, private val table: TableLayout?) {
    var player: IMediaPlayer? = null
    var prepareTime: Long = 0
    private val rows = HashMap<String, TextView>()
    val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 1) refresh()
        true
    }

    fun bindPlayer(mp: IMediaPlayer?) {
        player = mp
        handler.removeMessages(1)
        if (mp != null) handler.sendEmptyMessageDelayed(1, 500)
    }

    private fun refresh() {
        val mp = player ?: return
        setRow("load", "$prepareTime ms")
        setRow("position", "${mp.currentPosition} / ${mp.duration} ms")
        setRow("size", "${mp.videoWidth} x ${mp.videoHeight}")
        handler.sendEmptyMessageDelayed(1, 500)
    }

    private fun setRow(name: String, value: String) {
        val t = table ?: return
        val text = rows.getOrPut(name) {
            val row = TableRow(context)
            row.addView(TextView(context).apply { text = name })
            TextView(context).also { row.addView(it); t.addView(row) }
        }
        text.text = value
    }
}
