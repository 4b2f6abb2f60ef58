/*
 * An invocable callback that opens the album options sheet through the loader owner's adapter. It
 * passes the artist's first value as text and the songs given at construction.
 */
package app.playlist.details

import app.filebrowser.model.Song
import vqp.cod.live.R

/**
 * Shows the album options sheet for songs loaded by SongsLoader, titled with the artist's
 * first value.
 */
class YearOptionsAction(private val loader: YearMenuClickListener.SongsLoader, test: ArrayList<Song>) : Function0<Unit> {

        override fun invoke() {
                val artist = loader.owner.artist
                // The artist must be non-null here, or !! throws.
                loader.owner.holder.adapter.showSongOptions(R.menu.menu_bottomsheet_album, artist?.first!!.toString(), list)

        }

        /**
         * Set when the object is built, so it already holds the songs by the time invoke runs.
         */
        val list = test
}
