/*
 * Base fragment that hooks into two notification paths: EventBus registration spans onAttach to
 * onDetach, while the host BaseActivity's listener list and registerListener span onViewCreated to
 * onDestroyView. Every list and search callback is an empty default for subclasses to override.
 */
package app.audio.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.audio.common.ListCallbacks
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.activity.BaseActivity
import vqp.cod.live.activity.MainActivity

open class BaseFragment : Fragment(), ListCallbacks, BaseActivity.FragmentListener {
    override fun onSearchCleared() {
    }

    override fun onQueryChanged() {
    }

    var sortKey = -1

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val activity = activity
        // Only a BaseActivity host gets this hookup; other hosts never learn of the fragment.
        if (activity is BaseActivity) {
            activity.listeners.add(this)
            activity.registerListener(this)
        }
    }

    fun getMainActivity() = activity as MainActivity
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        val activity = activity
        // Undoes the onViewCreated registration so the activity keeps no listener reference once
        // the view is gone.
        if (activity is BaseActivity) {
            activity.listeners.remove(this)
            activity.unregisterListener(this)
        }
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onSelectionChanged() {
    }

    override fun onItemsChanged() {
    }

    override fun onRefresh() {
    }


    /**
     * Any String posted to the default EventBus arrives here on the main thread while the fragment
     * is attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageEvent(eventName: String?) {

    }


    override fun hasSelection() = false
    /**
     * Since hasSelection is false by default, back is consumed only when a subclass reports a
     * selection.
     */
    override fun onBackPressed(): Boolean = hasSelection()

    override fun onSelectAll() {
    }

    override fun onActionModeEnd() {
    }


}
