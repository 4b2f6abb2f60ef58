/*
 * Moves the sliding panel and the bottom navigation holder in step with a bottom sheet's drag.
 * Starting translations are captured on the first slide, with -1 meaning "not captured", and are
 * reset when the sheet collapses. The panel's start lives in a FloatRef shared with the caller,
 * and the navigation's start lives on the activity.
 */
package app.ui

import android.view.View
import app.constants.ViewIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.jvm.internal.Ref
import vqp.cod.live.activity.MainActivity

class SlidingPanelCallback(private val activity: MainActivity, private val panelStartY: Ref.FloatRef) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        if (panelStartY.element == -1f)
            panelStartY.element = activity.findCachedView(ViewIds.slidingPanel)!!.translationY
        if (activity.navigationStartY == -1f)
            activity.navigationStartY = activity.findCachedView(ViewIds.bottomNavigationHolder)!!.translationY
        // The panel moves linearly to zero: a start of 200 gives 150 at offset 0.25 and 0 at
        // offset 1.
        activity.findCachedView(ViewIds.slidingPanel)!!.translationY = panelStartY.element * (1 - slideOffset)
        if (activity.navigationStartY == -1f)
            activity.navigationStartY = activity.findCachedView(ViewIds.bottomNavigationHolder)!!.translationY
        // Negative offsets, below collapsed, leave the navigation where it is; otherwise it slides
        // down by up to its full height at offset 1.
        if (slideOffset >= 0) {
            activity.findCachedView(ViewIds.bottomNavigationHolder)!!.translationY = activity.navigationStartY + activity.findCachedView(ViewIds.bottomNavigationHolder)!!.height * slideOffset
        }
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            panelStartY.element = -1f
            activity.navigationStartY = -1f
        }
    }
}
