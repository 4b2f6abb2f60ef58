/*
 * Runs the menu action with the clicked item's id on the paths of the given videos, using the
 * fragment's context, then closes the action mode if one is open.
 */
package app.folderbrowser

import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.util.MediaUtils
import vqp.cod.live.video.model.MediaWrapper

class SortItemAction(val fragment:VideoDetailsFragment, val item: MenuItem, val actionMode:ActionMode?,
                     val songs: ArrayList<MediaWrapper>): () -> Unit {

  override fun invoke() {
    val ctx = fragment.context!!
    MediaUtils.handleItemAction(ctx, item.itemId, 0, MediaUtils.extractPaths(songs))
    actionMode?.finish()
  }
}
