/*
 * Hosts the library tabs: a ViewPager filled with child fragments by LibraryTabsAdapter, linked to
 * a TabLayout. Each time a page is selected, its position is saved in LibraryPrefs under
 * "mtabpos", and that position is restored when the view is created, so the last tab reopens. The
 * options menu inflates menu_music_lib, but this fragment handles none of its items.
 */
package app.audio.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.constants.ViewIds
import app.settings.LibraryPrefs
import app.ui.album.LibraryTabsAdapter
import com.google.android.material.tabs.TabLayout
import vqp.cod.live.R

class LibraryFragment : Fragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewPager: ViewPager = requireView().findViewById(ViewIds.viewPager)
        // childFragmentManager ties the tab fragments to this fragment's lifecycle rather than to
        // the activity's.
        viewPager.adapter = LibraryTabsAdapter(requireContext(), childFragmentManager)
        val ctx = this.requireContext()
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(ctx)
        }
        val prefs = LibraryPrefs.instance!!
        // The saved position is applied before the listener is added, so restoring it does not
        // write it back. When nothing was saved, the default 0 selects the first tab.
        viewPager.currentItem = prefs.prefs.getInt("mtabpos",0)
        // Only onPageSelected does work, saving the position under "mtabpos"; the others are left
        // empty.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // remember the selected tab
                val ctx = requireContext()
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(ctx)
                }
                val prefs = LibraryPrefs.instance!!
                prefs.saveInt("mtabpos",position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        val tabLayout: TabLayout = requireView().findViewById(ViewIds.tabLayout)
        // The pager is looked up again through the view parameter. setupWithViewPager builds one
        // tab per adapter page and keeps tab and page selection in step.
        tabLayout.setupWithViewPager(view.findViewById(ViewIds.viewPager))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_music_lib, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_lib_music, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false leaves every menu item to the activity or to other fragments.
        return false
    }

    companion object {
        private val TAG = javaClass.canonicalName
    }
}
