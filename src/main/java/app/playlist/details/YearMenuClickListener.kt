/*
 * Opens a year row's options by loading that year's songs off the main thread and then handing
 * them to YearOptionsAction on the main thread. The year comes from the IntPair given when the
 * listener was built, and the context comes from the row's view.
 */
package app.playlist.details

import android.view.View
import app.filebrowser.SongActions
import app.filebrowser.model.IntPair

class YearMenuClickListener(private val view: View, val holder: YearAdapter.YearHolder, val artist: IntPair?) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Loading runs in two steps. SongsLoader fetches the songs, then passes them to
        // YearOptionsAction through M2.
        app.util.Helpers.runInBackground(SongsLoader())
    }

    /**
     * Inner, so it reads view and artist from the listener that scheduled it.
     */
    inner class SongsLoader : Function0<Unit> {
        /**
         * Gives code that holds the loader a way back to this listener.
         */
        val owner: YearMenuClickListener
            get() = this@YearMenuClickListener

        override fun invoke() {
            val context = view.context
            // artist must be non-null; !! throws otherwise. 110 is the same request type that
            // YearAdapter uses.
            val stringArray = arrayOf(artist!!.first.toString())
            val list = SongActions.getSongsByYearOrComposer(
                context,
                stringArray,
                110
            )
            app.util.Helpers.runOnMainThread(YearOptionsAction(this, list))
        }

    }

}
