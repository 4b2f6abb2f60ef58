/*
 * Supplies the library screen's pager with its tabs, mapping each index both to a title string and
 * to a new fragment of the matching list. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the
 * visible tab's fragment is resumed, and the others stay started.
 */
package app.ui.album

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.audio.fragment.AlbumFragment
import app.audio.fragment.ArtistFragment
import app.audio.fragment.ComposerFragment
import app.audio.fragment.FolderBrowserFragment
import app.audio.fragment.GenreFragment
import app.audio.fragment.PlaylistsFragment
import app.audio.fragment.SongsFragment
import app.audio.fragment.YearsFragment
import vqp.cod.live.R

/**
 * Eight tabs. Titles in getPageTitle() and fragments in getItem() must keep the same index order,
 * and getCount() must return their count.
 */
class LibraryTabsAdapter(var context: Context, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Example: index 5 gives the genres title, matching GenreFragment at index 5 in getItem. Any
     * index outside 0 to 7 gives an empty title.
     */
    override fun getPageTitle(i: Int): CharSequence {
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

    /**
     * FragmentPagerAdapter calls this only when it has no fragment for the position yet, so every
     * case builds a new instance.
     */
    override fun getItem(i: Int): Fragment {
        return when (i) {
            0 -> AlbumFragment()
            1 -> ArtistFragment()
            2 -> SongsFragment()
            3 -> FolderBrowserFragment()
            4 -> PlaylistsFragment()
            5 -> GenreFragment()
            6 -> YearsFragment()
            7 -> ComposerFragment()
            else -> AlbumFragment()
        }
    }

    /**
     * Raising this without adding cases makes the new index show an empty title and an
     * AlbumFragment.
     */
    override fun getCount() = 8
}
