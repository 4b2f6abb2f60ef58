/*
 * Handles a pick in the video options sheet by passing the option id and the sheet's paths to
 * MediaUtils.handleItemAction, together with a context.
 */
package app.playlist.details

import app.folder.options.MenuOption
import app.folder.options.OptionsBottomSheet
import app.util.MediaUtils

/**
 * Forwards the chosen option with the paths held by the owning sheet function. The context comes
 * from the clicked row's view.
 */
class VideoOptionListener internal constructor(val owner: VideoOptionsAction) : OptionsBottomSheet.OptionListener {
    override fun onOptionSelected(tag: String?, option: MenuOption) {
        MediaUtils.handleItemAction(owner.action.owner.view.context, option.id, 0, owner.paths)
    }

}
