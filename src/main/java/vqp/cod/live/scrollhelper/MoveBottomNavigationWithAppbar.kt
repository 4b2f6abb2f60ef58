/*
 * Makes the attached view follow an AppBarLayout sibling. Any AppBarLayout counts as a dependency,
 * and each time it moves the child's translationY is set to the negated bar top. In landscape no
 * translation is applied.
 */
package vqp.cod.live.scrollhelper

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.filebrowser.FileUtils
import com.google.android.material.appbar.AppBarLayout

class MoveBottomNavigationWithAppbar<V : View>(val context: Context,
                                               attrs: AttributeSet) : CoordinatorLayout.Behavior<V>(context, attrs) {
    private val TAG = MoveBottomNavigationWithAppbar::class.simpleName
    private val maxOffset = Float.MAX_VALUE
    override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        if (!FileUtils.isLandscape(context)) {
            if (dependency is AppBarLayout) {
                // Example: a bar scrolled up by 56 px has top -56, so the child shifts down by 56
                // px.
                child.translationY = -dependency.top.toFloat()
            }
        }
        return false
    }


}
