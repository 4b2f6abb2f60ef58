package app.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.constants.ViewIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.jvm.internal.Ref
import vqp.cod.live.activity.MainActivity

/**
 * Here -1 means "not captured yet". The first slide records the starting translationY of the panel
 * and of the navigation holder.
 */
class SlidingPanelCallback(private val activity: MainActivity, private val state: Ref.FloatRef) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        if (state.element == -1f)
            state.element = (activity.findCachedView(ViewIds.slidingPanel) as FrameLayout).translationY
        if (activity.slideOffset == -1f)
            activity.slideOffset = (activity.findCachedView(ViewIds.bottomNavigationHolder) as LinearLayout).translationY
        (activity.findCachedView(ViewIds.slidingPanel) as FrameLayout).translationY = state.element * (1 - slideOffset)
        if (activity.slideOffset == -1f)
            activity.slideOffset = (activity.findCachedView(ViewIds.bottomNavigationHolder) as LinearLayout).translationY
        // Negative offsets leave the navigation bar in place. Otherwise it moves by its height
        // times slideOffset.
        if (slideOffset >= 0) {
            (activity.findCachedView(ViewIds.bottomNavigationHolder) as LinearLayout).translationY = activity.slideOffset + (activity.findCachedView(ViewIds.bottomNavigationHolder) as LinearLayout).height * slideOffset
        }
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        // Collapsing resets both values, so the next drag captures them again.
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            state.element = -1f
            activity.slideOffset = -1f
        }
    }
}
