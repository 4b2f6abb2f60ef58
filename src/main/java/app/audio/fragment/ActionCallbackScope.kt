package app.audio.fragment

import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

/** The fragment, the chosen action item and the open action mode that SongActionLambda acts on. */
class ActionCallbackScope(val fragment: Fragment, val item: MenuItem, val actionMode: ActionMode?)
