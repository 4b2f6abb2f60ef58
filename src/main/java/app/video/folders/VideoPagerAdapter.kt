/*
 * Supplies the three pages of a ViewPager, videos, folders and playlists, each as a new fragment
 * with its own title string.
 */
package app.video.folders

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.audio.fragment.AlbumFragment
import app.folderbrowser.FolderBrowserFragment
import app.folderbrowser.PlaylistFragment
import app.folderbrowser.VideoFolderFragment
import vqp.cod.live.R

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state, and
 * the others stay started.
 */
class VideoPagerAdapter(var context: Context, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount() = 3
    /**
     * FragmentPagerAdapter calls getItem only when no fragment for that position exists yet, so
     * each page is built once per fragment manager.
     */
    override fun getItem(position: Int) = when (position) {
        0 -> VideoFolderFragment()
        1 -> FolderBrowserFragment()
        2 -> PlaylistFragment() 
        else -> AlbumFragment()
    }
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> context.getString(R.string.videos)
            1 -> context.getString(R.string.folders)
            2 -> context.getString(R.string.playlist)
            else -> ""
        }
    }
}
