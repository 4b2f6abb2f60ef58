package app.playlist.details

import android.view.MenuItem
import app.ui.album.BaseSongAdapter

/**
 * The list adapter whose action mode is open and the action item clicked in it: the song action
 * runs that item on the adapter's context.
 */
class ActionItemClick(val adapter: BaseSongAdapter, val item: MenuItem)
