package vqp.cod.live.audio.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import vqp.cod.live.R
import app.constants.ViewIds
import vqp.cod.live.activity.BaseActivity
import app.folderbrowser.VideoSearchFragment
import app.audio.fragment.SearchFragment
import app.filebrowser.AdLoader

/**
 * Forwards every text change from the toolbar SearchView to queryListener, if one is set;
 * submitting a query is not handled here.
 */
class SearchActivity : BaseActivity(), SearchView.OnQueryTextListener {

    interface SearchQueryListener {
        fun onQueryChanged(query: String?)
    }
    private val fragmentTag = "searchfrag"

    var queryListener: SearchQueryListener? = null

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null text is consumed without notifying the listener.
        if (newText == null) return true
        queryListener?.onQueryChanged(newText)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_search)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar!!.elevation = 0f
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        /* the "frg_tpe" extra selects which search fragment is shown */
        val fragType:Int? = intent.extras?.getInt("frg_tpe")

        // fragType is null only when the intent has no extras at all; a bundle without "frg_tpe"
        // yields 0, the music tab. Only the videos tab (1) selects VideoSearchFragment.
        if (savedInstanceState != null) {
            // Recreated: the fragment manager has restored the shown fragment with its state.
        } else if(fragType == null || fragType != 1) {
            supportFragmentManager.beginTransaction().apply {
                val newFragment = SearchFragment()
                // Both branches use the same tag, so the shown fragment can be found by it
                // whichever type was chosen. Not on the back stack: Back leaves the activity.
                replace(R.id.fragmentContainer, newFragment, fragmentTag)
                commit()
            }
        } else {
            supportFragmentManager.beginTransaction().apply {
                val newFragment = VideoSearchFragment()
                replace(R.id.fragmentContainer, newFragment, fragmentTag)
                commit()
            }
        }
        AdLoader.loadBannerAd(this, findViewById<LinearLayout>(ViewIds.linearlayout_ad), false, true, true, null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.setOnQueryTextListener(this)
        // Opens the field already expanded, so typing can start without tapping the icon.
        searchView.isIconified = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false lets the SearchView perform its default submit action.
        return false
    }
}
