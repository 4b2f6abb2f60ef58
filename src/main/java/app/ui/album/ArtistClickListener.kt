/*
 * Opens the details screen for an artist. It replaces the fragmentContainer content with a
 * DetailsFragment built from the artist id as a string, the fixed request type 100 and the artist
 * name, tagged "frSub".
 */
package app.ui.album

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.audio.fragment.DetailsFragment
import app.filebrowser.model.Artist
import vqp.cod.live.R

/**
 * An artist row's tap: opens the artist's songs in the details screen, with a back-stack entry so
 * that Back returns to the list.
 */
class ArtistClickListener(private val view: View, private val artist: Artist) : View.OnClickListener {

    /**
     * Unlike ArtistCardClickListener, this checks neither action mode nor the holder position, so
     * every tap opens the details.
     */
    override fun onClick(v: View?) {
        // The view's context must be an AppCompatActivity, or this cast throws ClassCastException.
        (view.context as AppCompatActivity).supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, DetailsFragment.newInstance(artist.id.toString(), 100, artist.name), "frSub")
            .addToBackStack("detail_frag")
            .commit()
    }
}
