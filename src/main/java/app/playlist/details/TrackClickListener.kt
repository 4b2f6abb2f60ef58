/*
 * Plays a copy of the owning SongAdapter's song list, starting at the clicked row.
 */
package app.playlist.details

import android.view.View
import app.filebrowser.model.Song
import app.audio.settings.MusicPlayerRemote

class TrackClickListener(private val owner: SongAdapter.SongViewHolder, song: Song) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The position is read when clicked, so playback starts at the row's current place in the
        // full song list.
        val pos: Int = owner.adapterPosition


        val position = pos
        // The adapter position is used as the queue index unchanged, so row n starts at song n.
        val artist: ArrayList<Song> = ArrayList(owner.adapter.songs)
        MusicPlayerRemote.openQueue(artist, position, true)
    }

}
