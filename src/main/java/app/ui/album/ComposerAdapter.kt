/*
 * Lists composer names with song counts behind one ad row. It supports tap-to-open, an overflow
 * sheet per composer and multi-select through an action mode. Selection state lives in the
 * caller's selectedPositions list: toggleSelection, the row listeners and actionModeCallback edit
 * it, and onBindViewHolder reads it to draw the check mark. When an action is chosen, the selected
 * names are resolved to songs off the main thread and ComposerSongsAction applies the action on
 * the main thread.
 */
package app.ui.album

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.filebrowser.SongActions
import app.nativead.NativeAdViewHolder
import app.playlist.details.ActionItemClick
import app.filebrowser.model.NamedCount
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import vqp.cod.live.R

/**
 * Row 0 is always an ad and composer rows follow it, so data indexes are the adapter position minus
 * headerCount.
 */
class ComposerAdapter(val activity: AppCompatActivity,
                        mSelectedPositions: ArrayList<Int>,
                        currentComposer: String) : BaseSongAdapter(activity), FastScrollRecyclerView.SectionedAdapter {

    /**
     * The caller's list is used directly, not copied, so the caller sees every selection change
     * made here.
     */
    private val selectedPositions: ArrayList<Int> = mSelectedPositions
    /**
     * Compared with each row's name when it binds, so a new value shows only on rows bound
     * afterwards.
     */
    var composer: String = currentComposer
    /**
     * The adapter does not watch this list, so code that replaces or edits it must notify the
     * adapter itself.
     */
    var composers: ArrayList<NamedCount?>? = ArrayList()

    init {
        // This value reaches both SongActions.getSongsByYearOrComposer and
        // DetailsFragment.newInstance.
        requestType = 96
        headerCount=1
    }
    override fun getItemCount(): Int {
       // A null composers list gives zero rows, with no ad row. An empty list still gives one row,
       // the ad.
       return composers?.run { size + headerCount } ?: 0
    }

    override fun getItemViewType(position: Int): Int {

        // Position 0 is the ad only because headerCount is 1; changing headerCount needs a
        // matching change here.
        if (position == 0) {
            return VIEW_TYPE_AD
        }
        return VIEW_TYPE_ITEM
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The branch is chosen by the holder's view type, so it always matches the layout
        // onCreateViewHolder inflated.
        val type = holder.getItemViewType()

        if (type == VIEW_TYPE_ITEM) {

            (holder as ComposerViewHolder).apply {
                // Maps the adapter position back to the data index, e.g. position 1 is composers[0].
                val item = composers!![position - headerCount]
                itemView.run {
                    // Marks the row whose name equals the current composer.
                    if (item?.name == composer) {
                       // INVISIBLE rather than GONE keeps the marker's space, so marked and
                       // unmarked rows line up.
                       findViewById<ImageView>(ViewIds.img_new).visibility  = View.VISIBLE
                    } else {
                        findViewById<ImageView>(ViewIds.img_new).visibility  = View.INVISIBLE
                    }
                    // Uses the holder's adapterPosition, the same key that toggleSelection and
                    // select-all store.
                    val isSelected = selectedPositions.contains(adapterPosition)
                    findViewById<TextView>(ViewIds.txt_title).text = "${item?.name}"
                    findViewById<ImageView>(ViewIds.img_selection).visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

                    if (item != null) {
                        // A zero count hides the count text instead of showing "0".
                        if (item.count > 0) {
                            // For example, a count of 12 shows "12 " followed by the localized
                            // song string.
                            findViewById<TextView>(ViewIds.txt_reso).text = "${item.count} ${activity.getString(R.string.song)}"
                            findViewById<TextView>(ViewIds.txt_reso).visibility = View.VISIBLE
                        } else  {
                            findViewById<TextView>(ViewIds.txt_reso).visibility = View.GONE
                        }
                    }

                    // Listeners are rebuilt on every bind so they capture the current holder and
                    // item. The first argument picks the behavior: 0 handles the event, 1 forwards
                    // it to the row.
                    findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener(ComposerMenuClickListener(itemView, holder, item))
                    itemView.setOnClickListener(ComposerClickListener(0, holder, item))
                    itemView.setOnLongClickListener(ComposerLongClickListener(0, holder, item))

                    // The card uses mode 1, so a tap or long press on the card goes through the
                    // row's own listeners.
                    findViewById<MaterialCardView>(ViewIds.img_card).setOnClickListener(ComposerClickListener(1, holder, item))
                    findViewById<MaterialCardView>(ViewIds.img_card).setOnLongClickListener(ComposerLongClickListener(1, holder, item))
                }
            }

        } else if (type == VIEW_TYPE_AD) {
            (holder as NativeAdViewHolder).bindAd()
        }
    }
    /**
     * Unknown view types fall back to the composer row layout, so a holder is always returned.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        val view: View

        if (viewType == VIEW_TYPE_ITEM) {
            view = inflater.inflate(R.layout.rw_music_artist, parent, false)
            holder = ComposerViewHolder(view)
        } else if (viewType == VIEW_TYPE_AD) {
            view = inflater
                .inflate(R.layout.ad_row_big_unified, parent, false)
            holder = NativeAdViewHolder(view)
        } else {
            view = inflater.inflate(R.layout.rw_music_artist, parent, false)
            holder = ComposerViewHolder(view)
        }
        return holder
    }

    inner class ComposerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Owning adapter, for listeners declared outside this class
        val adapter: ComposerAdapter
            get() = this@ComposerAdapter
    }


    /**
     * Returns true when pos became selected and false when it was deselected.
     */
    fun toggleSelection(pos: Int): Boolean {
        return if (selectedPositions.contains(pos)) {
            // Integer.valueOf makes this call remove(Object), which removes the value, not the
            // entry at index pos.
            selectedPositions.remove(Integer.valueOf(pos))
            // A count of 1 with a null payload rebinds only this row, in full, so its check mark
            // updates.
            notifyItemRangeChanged(pos, 1, null)
            false
        } else {
            selectedPositions.add(pos)
            notifyItemRangeChanged(pos, 1, null)
            true
        }
    }

    /**
     * The fast-scroll bubble shows no label for any position.
     */
    override fun getSectionName(position: Int): String =  ""

    /**
     * Action-mode callback for multi-select. selectedPositions holds adapter positions, not composer
     * indexes.
     */
    val actionModeCallback = object : ActionMode.Callback {
        // Runs after onCreateActionMode and after every invalidate, and keeps the action bar's
        // select-all checkbox in step with allSelected.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            try {
                // The menu must have action_selectall with a CheckBox action view. If it does not,
                // the exception is logged and the mode carries on without select-all.
                var checkBox = menu.findItem(R.id.action_selectall)
                        .actionView as CheckBox
                // The old listener is cleared first so that setting isChecked does not run the
                // select-all handler.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = allSelected
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    allSelected = isChecked
                    selectedPositions.clear()
                    if (isChecked) {
                        // Select-all stores adapter positions from headerCount up to itemCount -
                        // 1, e.g. 3 composers give 1, 2, 3.
                        var i = headerCount
                        val count = itemCount
                        while (i < count) {
                            selectedPositions.add(i++)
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

        // Leaving action mode clears all selection state and redraws every row.
        override fun onDestroyActionMode(mode: ActionMode) {
            // Cleared so that the row listeners treat the next tap as opening a composer, not
            // toggling it.
            actionMode = null
            selectedPositions.clear()
            notifyDataSetChanged()
            allSelected = false
        }

        // Positions are mapped in the order they were selected, not sorted.
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            // Subtracts headerCount from each stored adapter position to get back to the composers
            // entry.
            val selectedComposers = selectedPositions
                    .mapIndexed { index, i ->
                        composers!![i-headerCount]
                    }
                    .run { arrayListOf<NamedCount?>().apply { addAll(this@run) } }

            app.util.Helpers.runInBackground {
                // Songs are fetched for every selected name under this adapter's requestType (96).
                val songs =
                        SongActions.getSongsByYearOrComposer(
                            activity,  selectedComposers.mapNotNull { it?.name }.toTypedArray(),
                            requestType
                        )

                // ActionItemClick wraps this adapter and the clicked menu item, so
                // ComposerSongsAction can read the context and item id later on the main thread.
                app.util.Helpers.runOnMainThread(ComposerSongsAction(ActionItemClick(this@ComposerAdapter, item), songs))
            }
            // Finishing runs onDestroyActionMode, which clears selectedPositions.
            // selectedComposers was copied into a new list beforehand, so the background lookup
            // still sees the chosen names.
            mode?.finish()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            // onPrepareActionMode looks for action_selectall in this menu; GenreAdapter inflates
            // the same one.
            inflater.inflate(R.menu.frag_action_mod_album, menu)
            return true
        }
    }

}
