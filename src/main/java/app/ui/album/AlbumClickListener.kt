/*
 * Opens a details screen when an album row is tapped: the click replaces the activity's fragment
 * container with a DetailsFragment built from the album's id and name, and adds the change to the
 * back stack so Back returns to the list.
 */
package app.ui.album

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.audio.fragment.DetailsFragment
import app.filebrowser.model.Album
import vqp.cod.live.R

class AlbumClickListener : View.OnClickListener {
    private val view: View
    private val album: Album

    internal constructor(view: View, album: Album) {
        this.view = view
        this.album = album
    }


    override fun onClick(v: View) {
        app.util.Helpers.debug(view, "onclickeditem album")
        val fragment: Fragment
        // The cast throws ClassCastException unless the row view's context is an
        // AppCompatActivity.
        val fragmentTransaction: FragmentTransaction =
            (view.context as AppCompatActivity).getSupportFragmentManager().beginTransaction()
        // 101 is the same number as MediaListAdapter.AlbumHolder.viewType.
        fragment = DetailsFragment.newInstance(
            album.id.toString(), 101,
            album.name,
        )
        fragmentTransaction.replace(R.id.fragmentContainer, fragment, "frSub")
        fragmentTransaction.addToBackStack("detail_frag")
        fragmentTransaction.commit()
    }

}
