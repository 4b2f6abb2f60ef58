// Stand-in for the Kotlin Android Extensions synthetic view properties of layout frag_video (no such
// compiler plugin runs here): each property finds its view by id.
package kotlinx.android.synthetic.main.frag_video

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import vqp.cod.live.R

/**
 * requireView throws when the fragment has no view; the plugin gives null there and caches each
 * view it finds.
 */
val Fragment.list: FastScrollRecyclerView get() = requireView().findViewById(R.id.list)
val Fragment.swiperefresh: SwipeRefreshLayout get() = requireView().findViewById(R.id.swiperefresh)
val Fragment.txt_warning: TextView get() = requireView().findViewById(R.id.txt_warning)
