// Stand-in for the Kotlin Android Extensions synthetic view properties of layout frag_details (no such
// compiler plugin runs here): each property finds its view by id.
package kotlinx.android.synthetic.main.frag_details

import androidx.fragment.app.Fragment
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import vqp.cod.live.R

/**
 * requireView throws when the fragment has no view; the plugin gives null there and caches the
 * view.
 */
val Fragment.list: FastScrollRecyclerView get() = requireView().findViewById(R.id.list)
