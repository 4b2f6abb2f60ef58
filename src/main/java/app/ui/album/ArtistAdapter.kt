/*
 * Shows artists in a fast-scroll RecyclerView below one native-ad row, and runs a multi-select
 * action mode over them. Selection lives in the shared selectedPositions list as adapter
 * positions. Binding reads it to show markers, toggleSelection flips one entry, and the action
 * mode callback fills it, clears it and finally turns it into artist ids. Every change from a
 * position to an artists index subtracts headerCount, so artists must stay in step with what is
 * displayed. Row listeners are rebuilt on each bind, so they act on the artist now bound to that
 * row.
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
import app.filebrowser.model.Artist
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import vqp.cod.live.R

/**
 * Lists artists below one leading ad row. selectedPositions holds adapter positions, not artist
 * indices, so artist index = position - headerCount.
 */
class ArtistAdapter(val activity: AppCompatActivity, private val selectedPositions: ArrayList<Int>, var selectedId: Long) : BaseSongAdapter(activity), FastScrollRecyclerView.SectionedAdapter {
    private val tag = "ArtistAdapter_all"
    /**
     * Indexed as position - headerCount everywhere. getItemCount, binding and both click paths
     * read it directly.
     */
    var artists: ArrayList<Artist> = ArrayList()

    init {
        // Passed as the category type to SongActions.getSongsByCategory, both by the action mode
        // and by ArtistMenuClickListener.
        requestType = 100
        // This must match getItemViewType(), which treats only position 0 as the ad row.
        headerCount = 1

    }

    override fun getSectionName(position: Int): String {
        // Adapter positions include the header rows
        val index = position - headerCount
        // The ad row at position 0 has no artist, so its fast-scroll section name is an empty
        // string.
        if (index < 0) return ""
        // Only the first character is used, uppercased. A name of "abba" gives "A", and a null or
        // empty name gives "".
        return if (artists[index].name.isNullOrEmpty()) "" else artists[index].name!![0].toString().uppercase()
    }

    override fun getItemCount(): Int {
        // The header is counted, so an empty artists list still yields one row.
        return artists.size + headerCount
    }
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // Only position 0 is the ad. Every other position is treated as an artist row.
            0 -> viewTypeAd
            else -> viewTypeItem
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == viewTypeItem) {
            val view = inflater.inflate(R.layout.rw_music_artist, parent, false)
            ArtistViewHolder(view)
        } else if (viewType == viewTypeAd) {
            val view = inflater.inflate(R.layout.ad_row_big_unified, parent, false)

            NativeAdViewHolder(view)

        } else {
            // Any unknown view type falls back to the artist row layout.
            val view = inflater.inflate(R.layout.rw_music_artist, parent, false)
            ArtistViewHolder(view)
        }
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == viewTypeItem) {
            val artistHolder = holder as ArtistViewHolder

            // With one header row, position 3 shows artists[2].
            val artist = artists[position - headerCount]

            holder.itemView.apply {
                // Marks the artist whose id equals selectedId. INVISIBLE, rather than GONE, keeps
                // the row layout the same either way.
                if (artist.id == holder.outer.selectedId) {
                    findViewById<ImageView>(ViewIds.img_new).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(ViewIds.img_new).visibility = View.INVISIBLE
                }

                findViewById<TextView>(ViewIds.txt_title).text = artist.name
                // With 12 tracks and 3 albums, this reads "12 <song> . 3 <album>", using the
                // localized song and album strings.
                findViewById<TextView>(ViewIds.txt_reso).text = artist.trackCount.toString() + " " + context.getString(R.string.song) + " . " + artist.albumCount.toString() + " " + context.getString(R.string.album)
                // Checked against the live adapter position, because selectedPositions stores
                // positions, not artist indices.
                val isSelected = holder.outer.selectedPositions.contains(holder.adapterPosition)

                findViewById<ImageView>(ViewIds.img_selection).visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

                // New listeners are made on each bind, so they hold this holder and the artist now
                // shown in it.
                findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener(ArtistMenuClickListener(holder.itemView, holder,artist))

                findViewById<MaterialCardView>(ViewIds.img_card).setOnClickListener(ArtistCardClickListener(artistHolder, artist))

                findViewById<MaterialCardView>(ViewIds.img_card).setOnLongClickListener(ArtistCardLongClickListener(artistHolder, artist))
                this.setOnLongClickListener(CardLongClickForwarder(this))

                holder.itemView.setOnClickListener(CardClickForwarder(this))

            }
        } else if (holder.itemViewType == viewTypeAd) {
            val adHolder = holder as NativeAdViewHolder
            // The ad is bound again every time this row is rebound.
            adHolder.bindAd()

        }
    }

     /**
      * Flips one adapter position in or out of the selection and redraws only that row. Returns
      * true when the position was added. The argument must be an adapter position, header
      * included, because it is both stored and passed to notifyItemRangeChanged.
      */
     fun toggleSelection(index: Int) : Boolean {
        val isAdded: Boolean
        if (selectedPositions.contains(index)) {
            // On a list of Int, Kotlin's remove takes the value, not an index, so this drops the
            // stored position itself.
            selectedPositions.remove(index)
            notifyItemRangeChanged(index, 1, null)
            isAdded = false
        } else {
            selectedPositions.add(index)
            notifyItemRangeChanged(index, 1, null)
            isAdded = true
         }
        return isAdded
    }

    /**
     * Drives the contextual action bar for multi-select. It shares selectedPositions and
     * allSelected with binding and toggleSelection.
     */
    val actionModeCallback = object : ActionMode.Callback {

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {

            try {
                val item = menu.findItem(R.id.action_selectall)
                val checkBox = item.actionView as CheckBox
                // The listener is detached first, so setting isChecked below does not fire it and
                // wipe or refill the selection.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = allSelected
                checkBox.setOnCheckedChangeListener { _, isChecked ->

                    allSelected = isChecked
                    // Checking and unchecking both start from an empty selection, so unchecking
                    // deselects everything.
                    selectedPositions.clear()

                    if (isChecked) {
                        // Selects every item position from headerCount to itemCount - 1, never the
                        // header. For example, 4 artists gives positions 1..4.
                        var i = headerCount
                        while (i < itemCount) {
                            selectedPositions.add(i++)
                        }
                    }
                    // The whole list is redrawn, because any number of rows may have changed.
                    notifyDataSetChanged()

                }
            } catch (ex: Exception) {
                // A missing select-all item, or an action view that is not a CheckBox, ends up
                // here and leaves the menu as it is.
                ex.printStackTrace()
            }
            // Returning false tells the framework the menu was not updated.
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Resets all shared selection state, so the next action mode starts empty with the
            // select-all box unchecked.
            actionMode = null
            selectedPositions.clear()
            notifyDataSetChanged()
            allSelected = false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            item.title.toString()
            selectedPositions.size.toString()

            // The ids are copied out first. mode.finish() below clears selectedPositions through
            // onDestroyActionMode, while the background work may still be pending.
            val ids = Array(selectedPositions.size) { "" }
            var i = 0

            for (index in selectedPositions) {

                // Each position is mapped back to its album id. With one header, position 2 gives
                // artists[1].id.
                ids[i++] = (artists[index - headerCount].id.toString())
            }

            app.util.Helpers.runInBackground {
                // The song lookup runs off the main thread. The chosen action then runs on the
                // main thread with the clicked item's id.
                val songs = SongActions.getSongsByCategory(context, ids,requestType)
                app.util.Helpers.runOnMainThread {
                    SongActions.performAction(context, item.itemId, songs)
                }
            }
            mode?.finish()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning true lets the action mode start.
            mode.menuInflater.inflate(R.menu.frag_action_mod_album, menu)
            return true

        }
    }
    /**
     * An inner class, so it can hand out its adapter.
     */
    inner class ArtistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Lets listeners outside the adapter reach it
        val outer: ArtistAdapter
            get() = this@ArtistAdapter
    }
}
