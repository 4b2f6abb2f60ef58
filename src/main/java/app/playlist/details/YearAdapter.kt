/*
 * Lists years with their song counts below a native ad row, and lets the user multi-select years
 * through an action mode. A tap opens DetailsFragment for that year unless something is selected,
 * in which case it toggles the row; a long press starts the mode and toggles. When an action is
 * picked, the selected positions become years, their songs load in the background with request
 * type 110, and the result goes back to YearSongsAction on the main thread. Finishing the mode
 * then clears the shared selection. requestType, headerCount, actionMode, allSelected and the view
 * type constants are inherited from BaseSongAdapter.
 */
package app.playlist.details

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.commit
import androidx.recyclerview.widget.RecyclerView
import app.audio.fragment.DetailsFragment
import app.constants.ViewIds
import app.filebrowser.SongActions
import app.filebrowser.model.IntPair
import app.nativead.NativeAdViewHolder
import app.ui.album.BaseSongAdapter
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import vqp.cod.live.R

/**
 * Lists years below one ad row at position 0. selectedPositions holds adapter positions, so list
 * indexes are position minus headerCount.
 */
class YearAdapter(
    val activity: AppCompatActivity,
    val selectedPositions: ArrayList<Int>,
    var currentYear: Int
) : BaseSongAdapter(activity), FastScrollRecyclerView.SectionedAdapter {
    /**
     * Each pair holds a year in first and its song count in second; a null list leaves the adapter
     * empty.
     */
    var years: ArrayList<IntPair?>? = ArrayList()
    /**
     * Built in init so it can close over the adapter; itemLongClickListener passes it to
     * startSupportActionMode.
     */
    val actionModeCallback: ActionMode.Callback

    init {
        // requestType is passed to getSongsByYearOrComposer when the selected years' songs are
        // loaded.
        requestType = 110
        // Reserves position 0 for the ad row; getItemViewType relies on this.
        headerCount = 1
        actionModeCallback = object : ActionMode.Callback {
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                try {
                    val item: MenuItem = menu.findItem(R.id.action_selectall)
                    val artist = item.getActionView() as CheckBox
                    // The listener is removed before setChecked so restoring the box's state does
                    // not clear and refill the selection.
                    artist.setOnCheckedChangeListener(null)
                    artist.setChecked(allSelected)
                    artist.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(callback: CompoundButton, isChecked: Boolean) {
                            val thisRef = this@YearAdapter
                            thisRef.allSelected = isChecked
                            selectedPositions.clear()
                            if (isChecked) {
                                val first = headerCount
                                val count = itemCount

                                // Select-all covers positions headerCount until itemCount and
                                // skips the ad row. For example, 3 years give positions 1, 2 and
                                // 3.
                                for (i in first until count) {
                                    selectedPositions.add(i)
                                }
                            }

                            notifyDataSetChanged()
                        }
                    })
                } catch (e2: Exception) {
                    // A missing select-all item or an action view that is not a CheckBox ends up
                    // here. The error is printed and the checkbox stays unwired.
                    e2.printStackTrace()
                }

                // False reports that the menu itself was not changed.
                return false
            }

            // Ending the mode drops the reference and clears the selection, so the next long press
            // starts a new mode.
            override fun onDestroyActionMode(mode: ActionMode) {
                actionMode = null
                selectedPositions.clear()
                notifyDataSetChanged()
                allSelected = false
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
                // Filled before the load is scheduled, so the load does not depend on
                // selectedPositions.
                val selected: ArrayList<IntPair?> = ArrayList()

                // Declared inside the click handler so it captures selected and item.
                class SelectedSongsLoader : Function0<Unit> {


                    override fun invoke() {
                        val context: AppCompatActivity = activity
                        // Years are passed as strings; for example, 2019 becomes "2019".
                        val ids = selected.map { it?.first.toString() }

                        val list = SongActions.getSongsByYearOrComposer(
                            context,
                            ids.toTypedArray(),
                            requestType
                        )
                        // The clicked item travels with the loaded songs, wrapped in
                        // ActionItemClick, so YearSongsAction knows which action to run.
                        app.util.Helpers.runOnMainThread(YearSongsAction(ActionItemClick(this@YearAdapter, item), list))
                    }

                }


                // Position 1 maps to years[0].
                selectedPositions.forEachIndexed { _, position ->
                    selected.add(years!![position - headerCount])
                }

                // The load runs off the main thread; the mode is finished right after it is
                // scheduled, without waiting for it.
                app.util.Helpers.runInBackground(SelectedSongsLoader())
                // Ending the mode clears selectedPositions; selected already holds the chosen
                // years.
                mode?.finish()
                return true
            }

            // Returning true lets the action mode start with the inflated menu.
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.frag_action_mod_album, menu)
                return true
            }
        }
    }

    override fun getItemCount(): Int {
        val list = years
        if (list != null) {
            // One extra row for the ad; for example, 5 years give 6 rows.
            return list.size + headerCount
        }
        // With no list there are no rows, not even the ad row.
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the ad. This must agree with headerCount.
        return if (position == 0) {
            viewTypeAd
        } else {
            viewTypeItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val artist2: RecyclerView.ViewHolder
        val artist = LayoutInflater.from(parent.context)
        if (type == viewTypeItem) {
            val view = artist.inflate(R.layout.rw_music_artist, parent, false)
            artist2 = YearHolder(view)
        } else if (type == viewTypeAd) {
            val view = artist.inflate(R.layout.ad_row_big_unified, parent, false)
            // The ad holder fills in its own content in bindAd.
            artist2 = NativeAdViewHolder(view)
        } else {
            val view = artist.inflate(R.layout.rw_music_artist, parent, false)
            artist2 = YearHolder(view)
        }

        return artist2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = holder.itemViewType
        if (type == viewTypeItem) {
            val yearHolder = holder as YearHolder
            // The index is position minus headerCount.
            val year = years!![position - headerCount]
            val itemView: View = yearHolder.itemView
            // Marks the year that equals currentYear. The else branch resets the mark on
            // recycled rows.
            if (year != null && year.first == currentYear) {
                val newBadge: ImageView = itemView.findViewById(ViewIds.img_new)
                newBadge.visibility = View.VISIBLE
            } else {
                val newBadge: ImageView = itemView.findViewById(ViewIds.img_new)
                newBadge.visibility = View.INVISIBLE
            }

            val titleTextView: TextView = itemView.findViewById(ViewIds.txt_title)
            // The title is the year number itself.
            titleTextView.text = year?.first.toString()
            // Looked up with the same holder value that the click handlers pass to
            // toggleSelection.
            val selected = selectedPositions.contains(yearHolder.adapterPosition)
            val selectionView: ImageView = itemView.findViewById(ViewIds.img_selection)
            val visibility: Int
            if (selected) {
                visibility = View.VISIBLE
            } else {
                visibility = View.INVISIBLE
            }

            selectionView.visibility = visibility
            if (year != null) {
                // The song count shows only when it is above zero; otherwise the view is hidden.
                if (year.second > 0) {
                    val countView: TextView = itemView.findViewById(ViewIds.txt_reso)
                    // For example, a count of 12 shows as 12 followed by the song string.
                    countView.text = "${year.second} ${activity.getString(R.string.song)}"
                    countView.visibility = View.VISIBLE
                } else {
                    val countView: TextView = itemView.findViewById(ViewIds.txt_reso)
                    countView.visibility = View.GONE
                }
            }

            val menuButton: ImageButton = itemView.findViewById(ViewIds.img_menu)
            // Listeners are attached again on every bind, so they hold this row's holder and year.
            menuButton.setOnClickListener(YearMenuClickListener(itemView, yearHolder, year))
            itemView.setOnClickListener(itemClickListener(yearHolder, year))
            itemView.setOnLongClickListener(itemLongClickListener(yearHolder))
            val card: MaterialCardView = itemView.findViewById(ViewIds.img_card)
            // The card gets the same handlers as the row, so a tap anywhere behaves alike.
            card.setOnClickListener(itemClickListener(yearHolder, year))
            card.setOnLongClickListener(itemLongClickListener(yearHolder))
        } else if (type == viewTypeAd) {
            (holder as NativeAdViewHolder).bindAd()
        }


    }


    override fun getSectionName(position: Int): String {
        // Empty, so the fast-scroll bubble shows no label for years.
        return ""
    }

    private fun itemClickListener(holder: YearHolder, year: IntPair?): View.OnClickListener {
        return View.OnClickListener {
            // While anything is selected, a tap toggles selection instead of opening the detail.
            if (selectedPositions.size > 0) {
                // The position is read from the holder at tap time.
                toggleSelection(holder.adapterPosition)
            } else {
                val itemView = holder.itemView
                val context = itemView.context
                (context as AppCompatActivity).supportFragmentManager.commit {
                    // The year, as text, is passed twice together with request type 110, the same
                    // value as requestType.
                    replace(R.id.fragmentContainer, DetailsFragment.newInstance(year!!.first.toString(), 110, year.first.toString()), "frSub")
                    // Back returns from the detail to this list.
                    addToBackStack("detail_frag")
                }
            }
        }
    }

    private fun itemLongClickListener(holder: YearHolder): View.OnLongClickListener {
        return View.OnLongClickListener {
            // Only the first long press starts an action mode; later ones just toggle.
            if (actionMode == null) {
                // Starting the mode also runs onCreateActionMode and then onPrepareActionMode
                // above.
                actionMode = activity.startSupportActionMode(actionModeCallback)
            }

            // Haptic feedback confirms the long press before the row toggles.
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            toggleSelection(holder.adapterPosition)
            // True consumes the long press, so no click follows it.
            true
        }
    }

    fun toggleSelection(position: Int): Boolean {
        var selected = true
        if (selectedPositions.contains(position)) {
            // On an ArrayList<Int>, remove(position) matches the element by value, not by index.
            selectedPositions.remove(position)
            // Only the toggled row is rebound.
            notifyItemRangeChanged(position, 1, null)
            selected = false
        } else {
            selectedPositions.add(position)
            notifyItemRangeChanged(position, 1, null)
        }

        // Returns true when the position was added, false when it was removed.
        return selected
    }

    /**
     * Lets code that holds only the holder reach its adapter.
     */
    inner class YearHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter: YearAdapter
            get() = this@YearAdapter
    }
}
