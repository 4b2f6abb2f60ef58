/*
 * Routes bottom navigation taps to MainActivity but refuses them while its fragment is not ready;
 * returning false keeps the tapped item unselected after the not-ready message is shown.
 */
package app.ui

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import vqp.cod.live.activity.MainActivity

class BottomNavListener(private val activity: MainActivity) : BottomNavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        if (!activity.isFragmentReady) {
            activity.showNotReadyMessage()
            return false
        }
        activity.selectNavigationItem(menuItem.itemId)
        return true
    }
}
