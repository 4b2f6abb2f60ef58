package app.ui.album

import android.content.Context
import androidx.fragment.app.Fragment
import app.audio.fragment.AlbumFragment
import app.audio.fragment.ArtistFragment
import app.audio.fragment.FileListFragment
import app.audio.fragment.FolderBrowserFragment
import app.audio.fragment.ItemListFragment
import app.audio.fragment.PlaylistSongsFragment
import app.audio.fragment.SongsFragment
import app.audio.fragment.YearsFragment
import vqp.cod.live.R

/**
 * Eight tabs. Titles in d() and fragments in k() must keep the same index order, and c() must
 * return their count.
 */
class AlbumTabsAdapter(var context: Context, fragmentManager: m0.m.d.r) : m0.m.d.y(fragmentManager, 1) {

    override fun d(i: Int): CharSequence {
        return when (i) {
            0 -> context.getString(R.string.album)
            1 -> context.getString(R.string.artist)
            2 -> context.getString(R.string.songs)
            3 -> context.getString(R.string.folders)
            4 -> context.getString(R.string.playlist)
            5 -> context.getString(R.string.genres)
            6 -> context.getString(R.string.year)
            7 -> context.getString(R.string.composer)
            else -> ""
        }
    }

    override fun k(i: Int): Fragment {
        return when (i) {
            0 -> AlbumFragment()
            1 -> ArtistFragment()
            2 -> SongsFragment()
            3 -> FolderBrowserFragment()
            4 -> PlaylistSongsFragment()
            5 -> ItemListFragment()
            6 -> YearsFragment()
            7 -> FileListFragment()
            else -> AlbumFragment()
        }
    }

    override fun c() = 8
}
