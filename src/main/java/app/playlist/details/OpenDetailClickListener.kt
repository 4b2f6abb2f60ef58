/*
 * Opens an album's details screen. On click it replaces the fragment container's content with a
 * DetailsFragment built from three values: the album id as text, the adapter's multi-select flag
 * and the album name. The fragment is tagged "frSub".
 */
package app.playlist.details

import android.view.View
import androidx.fragment.app.commit
import app.audio.fragment.DetailsFragment
import app.filebrowser.model.Album
import vqp.cod.live.R

class OpenDetailClickListener(
    private var holder: AlbumAdapter.AlbumViewHolder,
    private var item: Album,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.activity
            .supportFragmentManager
            .commit {
                replace(
                    R.id.fragmentContainer,
                    DetailsFragment.newInstance(
                        item.id.toString(),
                        holder.adapter.multiSelect,
                        item.name,
                    ),
                    "frSub",
                )
                // Adding to the back stack under "detail_frag" lets Back return to the album list.
                addToBackStack("detail_frag")
            }
    }
}
