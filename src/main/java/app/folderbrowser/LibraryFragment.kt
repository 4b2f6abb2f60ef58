/*
 * Hosts the video library as a tabbed pager and adds a menu action that plays a video from a typed
 * link. The pager gets a VideoPagerAdapter and opens on the tab index saved in LibraryPrefs under
 * "vtabpos". It writes that index back when another page is selected. The network menu item first
 * checks connectivity. With no connected network it shows a toast; otherwise it opens a dialog
 * prefilled with the last link, handing OK to LinkDialogClickListener and Cancel to
 * CancelDialogListener.
 */
package app.folderbrowser

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import app.constants.ViewIds
import app.settings.LibraryPrefs
import app.video.folders.VideoPagerAdapter

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout

import vqp.cod.live.R

class LibraryFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked, so the library menu would not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_video_lib, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_lib_music, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ViewPager>(ViewIds.viewPager).setAdapter(VideoPagerAdapter(requireContext(), childFragmentManager))

        val context = requireContext()
        // LibraryPrefs.instance is filled lazily: whichever caller reaches it first with a context
        // creates the shared object.
        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
        val libraryPrefs = LibraryPrefs.instance!!

        // Restores the last chosen tab, or page 0 when nothing is saved. The adapter must be set
        // first, since ViewPager ignores setCurrentItem when it has no pages.
        view.findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(libraryPrefs.prefs.getInt("vtabpos", 0))
        view.findViewById<ViewPager>(ViewIds.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Page 3 is never stored, so selecting it leaves the previously saved tab in place
                // for the next visit.
                if (position == 3) return
                val context = this@LibraryFragment.context!!
                if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
                val libraryPrefs = LibraryPrefs.instance!!
                libraryPrefs.saveInt("vtabpos", position)
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Builds the tabs from the adapter's pages and keeps tab and page selection in step.
        view.findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(view.findViewById<ViewPager>(ViewIds.viewPager))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_network) {
            System.out.println()
            // A failed lookup counts as connected
            val hasInternet = try {
                val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // True when at least one network reports state CONNECTED; an empty network list
                // gives false.
                connectivityManager.allNetworks.any { connectivityManager.getNetworkInfo(it).state.equals(NetworkInfo.State.CONNECTED) }
            } catch (e: Exception) {
                e.printStackTrace()
                true
            }
            if (!hasInternet) {
                Toast.makeText(context, R.string.no_connetn, Toast.LENGTH_LONG).show()
            } else {
                val context = requireContext()
                if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
                val libraryPrefs = LibraryPrefs.instance!!
                // Prefills the input with the link saved on the last OK, or with empty text on
                // first use.
                val previousNetworkLink = libraryPrefs.prefs.getString("ntwkrlnk", "")!!
                val builder = MaterialAlertDialogBuilder(requireContext())
                builder.setTitle(R.string.enteraddrs)
                val input = EditText(this.context)
                input.setText(previousNetworkLink)
                input.hint = "https://www.example.com/demo1.mp4"
                builder.setView(input)
                builder.setPositiveButton(android.R.string.ok, LinkDialogClickListener(this, input))
                builder.setNegativeButton(android.R.string.cancel, CancelDialogListener)
                builder.show()
            }
        }
        // Always returns false, so the item is not reported as consumed and normal menu processing
        // continues.
        return false
    }

    companion object {
        private val TAG: String = javaClass.getCanonicalName()
    }
}
