package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.view.MenuItemCompat
import androidx.mediarouter.app.MediaRouteActionProvider
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import vqp.cod.live.R

/**
 * Cast support of the main screen: it starts the CastContext and tells the listener onReady, puts
 * the Cast button in the options menu, and tells the listener onTerminate when the activity stops
 * for good. Without an activity (FallbackAppLifecycle) it does nothing.
 */
open class AppLifecycle(private val activity: Activity?) {

    interface AppLifecycleListener {
        fun onTerminate()
        fun onReady()
    }

    var listener: AppLifecycleListener? = null

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStopped(stopped: Activity) {
            if (stopped === activity && stopped.isFinishing) {
                stopped.application.unregisterActivityLifecycleCallbacks(this)
                listener?.onTerminate()
            }
        }

        override fun onActivityCreated(created: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(started: Activity) {}
        override fun onActivityResumed(resumed: Activity) {}
        override fun onActivityPaused(paused: Activity) {}
        override fun onActivitySaveInstanceState(saved: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(destroyed: Activity) {}
    }

    /**
     * Throws when Cast cannot start on this device; the caller goes on without it.
     */
    fun initialize(listener: AppLifecycleListener) {
        this.listener = listener
        val activity = activity ?: return
        CastContext.getSharedInstance(activity)
        activity.application.registerActivityLifecycleCallbacks(activityCallbacks)
        listener.onReady()
    }

    fun addMenuItems(menu: Menu) {
        val activity = activity ?: return
        val item = menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE, R.string.cast_menu_title)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        MenuItemCompat.setActionProvider(item, MediaRouteActionProvider(activity))
        CastButtonFactory.setUpMediaRouteButton(activity.applicationContext, menu, R.id.media_route_menu_item)
    }
}
