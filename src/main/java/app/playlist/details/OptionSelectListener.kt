package app.playlist.details

import app.filebrowser.SongActions
import app.folder.options.MenuOption
import app.folder.options.OptionsBottomSheet

// Applies the option picked in the bottom sheet to the album's songs
class OptionSelectListener(
    val owner: AlbumOptionsAction
) : OptionsBottomSheet.OptionListener {
    /**
     * tag is ignored; option.id picks the action, applied to every song in owner.options.
     */
    override fun onOptionSelected(tag: String?, option: MenuOption) {
        SongActions.performAction(owner.owner.view.context, option.id, owner.options)
    }
}
