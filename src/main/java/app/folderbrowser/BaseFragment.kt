package app.folderbrowser

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.activity.BaseActivity

/**
 * Registers with the hosting BaseActivity and listens for refresh events on the EventBus.
 */
open class BaseFragment : Fragment(), BaseActivity.ActionModeOwner {

  /**
   * By default no action mode is active. Subclasses that own one override this.
   */
  override fun isActionModeActive(): Boolean {
    return false
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val host = activity
    if (host is BaseActivity) {
      host.registerFragment(this)
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The subscription spans onAttach to onDetach, not the view's lifetime, so events can arrive
    // while no view exists.
    EventBus.getDefault().register(this)
  }

  override fun onDestroyView() {
    val host = activity
    if (host is BaseActivity) {
      host.unregisterFragment(this)
    }
    super.onDestroyView()
    clearViewCache()
  }

  override fun onDetach() {
    EventBus.getDefault().unregister(this)
    super.onDetach()
  }

  /**
   * Any String event triggers a refresh regardless of its content. Delivery on the main thread
   * lets subclasses update views.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  open fun onMessageEvent(event: String?) {
    onMessageRefresh()
  }


  /*****************************************************/

  // Called at the end of onDestroyView, to drop views a subclass looked up and kept.
  open fun clearViewCache() {


  }


  open fun onMessageRefresh() {

  }


}
