/*
 * Ties a bottom sheet's vertical translation to the app bar in a CoordinatorLayout. Because
 * layoutDependsOn names AppBarLayout, the layout calls onDependentViewChanged each time the app
 * bar moves, and the sheet is shifted in portrait only.
 */
package vqp.cod.live.scrollhelper

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.filebrowser.FileUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import vqp.cod.live.R

/**
 * Bottom sheet that slides down as the app bar scrolls up, by at most the mini player height, and
 * is always hideable.
 */
class MoveNowPlayingWithAppbar<V : View>(val context: Context,
                                               attrs: AttributeSet) : BottomSheetBehavior<V>(context, attrs) {
    private val TAG = MoveNowPlayingWithAppbar::class.simpleName
    private val maxOffset = Float.MAX_VALUE
    private val miniPlayerHeight: Float
    init {
        // Read once at construction; a later configuration change doesn't update it.
        miniPlayerHeight=context.resources.getDimension(R.dimen.mini_player_height)
        this.isHideable=true

    }
    override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        if (dependency is AppBarLayout) {
            // In landscape the translation is left as it was, so a shift made in portrait stays
            // until the app bar moves again in portrait.
            if(!FileUtils.isLandscape(context))
            {

                // A negative top (app bar scrolled up) gives a positive, downward shift.
                var shift = -dependency.top
                // never shift further than the mini player height
                shift = if (shift>miniPlayerHeight.toInt()) miniPlayerHeight.toInt() else shift
                // Example: a top of -50 shifts the sheet 50 px down; a top of -300 with a 120 px
                // mini player shifts it 120.
                child.translationY=shift.toFloat()
            }
        }
        return false
    }
}
