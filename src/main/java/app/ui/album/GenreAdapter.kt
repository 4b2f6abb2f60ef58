/*
 * Lists genres with track counts behind one ad row. It supports opening a genre, a popup of each
 * genre's songs, and multi-select through an action mode. Unlike ComposerAdapter, all row
 * listeners are lambdas set in onBindViewHolder. They and callback share three pieces of state:
 * selectedPositions, actionMode and allSelected. Actions on a selection resolve genre ids to songs
 * on a worker thread, then run SongActions.performAction on the main thread, and the caller sees
 * every change to the selectedPositions list it supplied.
 */
package app.ui.album

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.audio.fragment.DetailsFragment
import app.filebrowser.SongActions
import app.filebrowser.model.NamedItem
import app.nativead.NativeAdViewHolder
import app.util.runInBackground as doAsync
import app.util.runOnMainThread as uiThread
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.android.synthetic.main.rw_music_artist.view.*
import vqp.cod.live.R

/**
 * Genre rows behind one header slot. selectedPositions holds adapter positions, so each entry is
 * headerCount higher than its index in items.
 */
class GenreAdapter(
        val activity: AppCompatActivity,
        val selectedPositions: ArrayList<Int>
    ) : BaseSongAdapter(activity), FastScrollRecyclerView.SectionedAdapter {

    /**
     * When this is null, getItemCount() returns zero, so even the header slot is not shown.
     */
    var items: ArrayList<NamedItem?>? = arrayListOf()

    init {
        // The same value is passed to DetailsFragment.newInstance in openGenre.
        requestType = 102
        // Position 0 is the header slot, so items[i] is shown at adapter position i + 1.
        headerCount = 1
    }


    /**
     * Created once per adapter; both long-press handlers pass this same object to
     * startSupportActionMode.
     */
    val callback = object : ActionMode.Callback {
        // Runs after onCreateActionMode and after each invalidate, and syncs the select-all
        // checkbox with allSelected.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            try {
                val item: MenuItem = menu.findItem(R.id.action_selectall)
                val checkBox: CheckBox = item.actionView as CheckBox
                // The listener is removed before isChecked is set, so restoring the saved state
                // does not fire it and rebuild the selection.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = allSelected
                // Select-all replaces the selection completely: the list is cleared first, then
                // refilled only when checked.
                checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    allSelected = isChecked
                    selectedPositions.clear()
                    if (allSelected) {
                        // Selects every adapter position from headerCount up to itemCount. With three
                        // items that is positions 1, 2 and 3.
                        for (i in headerCount until this@GenreAdapter.itemCount) {
                            selectedPositions.add(i)
                        }
                    }
                    // Every row may have changed, so the whole list is rebound.
                    notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Returning false tells ActionMode the menu itself was not changed.
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // All selection state is reset here, so the next long press starts with nothing
            // selected.
            actionMode = null
            selectedPositions.clear()
            notifyDataSetChanged()
            allSelected = false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            // Adapter positions go back to item indices by subtracting headerCount, so position 1
            // maps to items[0].
            val selectedGenres = selectedPositions.map {
                items!![it - headerCount]
            }
            // The song lookup runs off the main thread. The action is posted back to the UI
            // thread.
            doAsync {
                // Each selected genre's id is collected into a new list. A null entry in items
                // would throw at the !! here.
                val songs = SongActions.getSongsByGenres(activity, ArrayList(selectedGenres.map { it!!.id }))
                uiThread {
                    // The menu item's id decides which action runs on the songs.
                    SongActions.performAction(activity, item.itemId, songs)
                }
            }
            // Finishing runs onDestroyActionMode, which clears selectedPositions. selectedGenres
            // is a separate list made by map, so the background lookup still sees the chosen
            // genres.
            mode?.finish()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.frag_action_mod_album, menu)
            return true
        }

    }

    /**
     * A null items list gives zero rows, not even the ad. An empty list gives only the ad row.
     */
    override fun getItemCount(): Int {
        return if (items != null) {
            items!!.size + headerCount
        } else
            return 0
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 uses the ad view type. Every other position is an item row.
        return when (position) {
            // Position 0 being the only ad row relies on headerCount being 1; a different
            // headerCount needs a matching change here.
            0 -> viewTypeAd
            else -> viewTypeItem
        }
    }

    /**
     * Inner so the holder can hand out the enclosing adapter to code that holds only the holder.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter: GenreAdapter
            get() = this@GenreAdapter
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Branches on the holder's view type, which onCreateViewHolder chose.
        val viewType = holder.itemViewType
        if (viewType == viewTypeItem) {
            holder as GenreAdapter.ViewHolder
            // Offset by headerCount because position 0 is the header slot.
            val item: NamedItem? = items!![position - headerCount]
            val view = holder.itemView
            with(view) {
                txt_title.text = item?.name
                // Uses adapterPosition, the same key that toggleSelection and select-all store,
                // not the data index.
                val shouldHighlight = selectedPositions.contains(holder.adapterPosition)
                img_selection.visibility = if (shouldHighlight) View.VISIBLE else View.INVISIBLE
                if (item != null) {
                    // The count label is shown only when flags is positive and is hidden
                    // otherwise.
                    if (item.trackCount > 0) {
                        // For example, a track count of 7 shows "7 " followed by the localized
                        // song string.
                        txt_reso.text = "${item.trackCount} ${activity.getString(R.string.song)}"
                        txt_reso.visibility = View.VISIBLE
                    } else {
                        txt_reso.visibility = View.GONE
                    }
                }
                // The popup's songs are fetched on every tap, off the main thread, and the popup
                // is anchored at the menu button.
                img_menu.setOnClickListener {
                    doAsync {
                        val songs = SongActions.getSongsByGenres(activity, arrayListOf(item!!.id))
                        uiThread {
                            img_menu.context.makePopup(songs, img_menu)
                        }
                    }
                }
                setOnClickListener {
                    // While actionMode is set, a tap toggles this row's selection instead of
                    // opening the genre.
                    if (actionMode != null) {
                        // toggleSelection returns true when the row became selected.
                        val isSelected = toggleSelection(holder.adapterPosition)
                        if (isSelected) {
                            // isActivated is cleared only when this tap added the row to the
                            // selection; a removal leaves the flag as it is.
                            holder.itemView.isActivated = false
                        }
                    } else {
                        openGenre(item)
                    }
                }

                // Outside action mode, a long press marks the row activated, starts the mode and
                // selects the row. Inside it, the press clears the flag and finishes the mode,
                // which empties the whole selection.
                setOnLongClickListener {
                    if (actionMode == null) {
                        holder.itemView.isActivated = true
                        actionMode = activity.startSupportActionMode(callback)
                        toggleSelection(holder.adapterPosition)
                    } else {
                        holder.itemView.isActivated = false
                        actionMode!!.finish()
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    true
                }

                // The card image repeats the row's click and long-click handling, so taps on it
                // behave the same.
                img_card.setOnClickListener {
                    // Same branches as the row's tap handler: toggle during action mode, otherwise
                    // open the genre.
                    if (actionMode != null) {
                        val isSelected = toggleSelection(holder.adapterPosition)
                        if (isSelected) {
                            holder.itemView.isActivated = false
                        }
                    } else {
                        openGenre(item)
                    }
                }
                img_card.setOnLongClickListener {
                    // Same branches as the row's long-press handler, so a long press on the card
                    // can also end action mode.
                    if (actionMode == null) {
                        holder.itemView.isActivated = true
                        actionMode = activity.startSupportActionMode(callback)
                        toggleSelection(holder.adapterPosition)
                    } else {
                        holder.itemView.isActivated = false
                        actionMode!!.finish()
                    }
                    // Consumes the long press, as the row's handler does.
                    true
                }
            }

        } else if (viewType == viewTypeAd) {
            (holder as NativeAdViewHolder).bindAd()
        }
    }

    /**
     * Any view type other than the ad type gets the item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // The item layout is the same one ComposerAdapter uses for its rows.
        if (viewType == viewTypeItem) {
            val view = inflater.inflate(R.layout.rw_music_artist, parent, false)
            viewHolder = ViewHolder(view)
        } else if (viewType == viewTypeAd) {
            val view = inflater.inflate(R.layout.ad_row_big_unified, parent, false)
            viewHolder = NativeAdViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.rw_music_artist, parent, false)
            viewHolder = ViewHolder(view)
        }
        return viewHolder
    }

    /**
     * Returns true when the position was just added and false when it was removed. The position is
     * rebound in both cases.
     */
    fun toggleSelection(position: Int): Boolean {
        // Starts false, so the removal branch returns false without assigning it again.
        var isSelected = false
        if (selectedPositions.contains(position)) {
            // Kotlin's MutableList.remove takes an element, so this removes the value position,
            // not the entry at that index.
            selectedPositions.remove(position)
            // Rebinding only this row is enough to redraw its check mark.
            notifyItemRangeChanged(position, 1, null)
        } else {
            isSelected = true
            selectedPositions.add(position)
            notifyItemRangeChanged(position, 1, null)
        }
        return isSelected
    }

    /**
     * Every position gets an empty section label.
     */
    override fun getSectionName(position: Int): String {
        return ""
    }

    /**
     * Opens the genre's songs in the details screen, with a back-stack entry so that Back returns
     * to this list.
     */
    private fun openGenre(item: NamedItem?) {
        // item must not be null here, or the !! throws. The id goes in as a string, the name as
        // the title, and the back-stack name is "genre_detail_frag" rather than "detail_frag".
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, DetailsFragment.newInstance(item!!.id.toString(), requestType, item.name), "frSub")
            .addToBackStack("genre_detail_frag")
            .commit()
    }
}
