package app.ui.album

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import app.audio.fragment.DetailsFragment
import app.filebrowser.SongActions
import app.filebrowser.model.NamedItem
import app.nativead.NativeAdViewHolder
import app.util.runInBackground as doAsync
import app.util.runOnMainThread as uiThread
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.android.synthetic.main.rw_music_artist.view.*
import m0.b.k.j
import m0.b.p.a
import vqp.cod.live.R

/**
 * Album rows behind one header slot. selectedPositions holds adapter positions, so each entry is
 * headerCount higher than its index in items.
 */
class AlbumSongAdapter(
        val activity: j,
        val selectedPositions: ArrayList<Int>
    ) : BaseSongAdapter(activity), FastScrollRecyclerView.e {

    /**
     * When this is null, d() returns zero, so even the header slot is not shown.
     */
    var items: ArrayList<NamedItem?>? = arrayListOf()

    init {
        requestType = 102
        // Position 0 is the header slot, so items[i] is shown at adapter position i + 1.
        headerCount = 1
    }


    val callback = object : a.a_2 {
        override fun a(mode: a, menu: Menu): Boolean {
            try {
                val item: MenuItem = menu.findItem(R.id.action_selectall)
                val cb: CheckBox = item.actionView as CheckBox
                // The listener is removed before isChecked is set, so restoring the saved state
                // does not fire it and rebuild the selection.
                cb.setOnCheckedChangeListener(null)
                cb.isChecked = allSelected
                cb.setOnCheckedChangeListener { buttonView, isChecked ->
                    allSelected = isChecked
                    selectedPositions.clear()
                    if (allSelected) {
                        // Selects every adapter position from headerCount up to d(). With three
                        // items that is positions 1, 2 and 3.
                        for (i in headerCount until this@AlbumSongAdapter.d()) {
                            selectedPositions.add(i)
                        }
                    }
                    a_4.b()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        override fun b(mode: a) {
            // All selection state is reset here, so the next long press starts with nothing
            // selected.
            actionMode = null
            selectedPositions.clear()
            a_4.b()
            allSelected = false
        }

        override fun c(mode: a?, item: MenuItem): Boolean {
            // Adapter positions go back to item indices by subtracting headerCount, so position 1
            // maps to items[0].
            val folderPaths = selectedPositions.map {
                items!![it - headerCount]
            }
            // The song lookup runs off the main thread. The action is posted back to the UI
            // thread.
            doAsync {
                val songs = SongActions.getSongsByGenres(activity, folderPaths.map { it!!.id })
                uiThread {
                    SongActions.performAction(activity, item.itemId, songs)
                }
            }
            mode?.c()
            return true
        }

        override fun d(mode: a, menu: Menu): Boolean {
            mode.f().inflate(R.menu.frag_action_mod_album, menu)
            return true
        }

    }

    override fun d(): Int {
        return if (items != null) {
            items!!.size + headerCount
        } else
            return 0
    }

    override fun f(position: Int): Int {
        // Only position 0 uses the ad view type. Every other position is an item row.
        return when (position) {
            0 -> viewTypeAd
            else -> viewTypeItem
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.d0(itemView)

    override fun g(holder: RecyclerView.d0, position: Int) {
        val viewType = holder.l
        if (viewType == viewTypeItem) {
            holder as AlbumSongAdapter.ViewHolder
            // Offset by headerCount because position 0 is the header slot.
            val item: NamedItem? = items!![position - headerCount]
            val view = holder.g
            with(view) {
                txt_title.text = item?.name
                val shouldHighlight = selectedPositions.contains(holder.g())
                img_selection.visibility = if (shouldHighlight) View.VISIBLE else View.INVISIBLE
                if (item != null) {
                    // The count label is shown only when flags is positive and is hidden
                    // otherwise.
                    if (item.flags > 0) {
                        txt_reso.text = "${item.flags} ${activity.getString(R.string.song)}"
                        txt_reso.visibility = View.VISIBLE
                    } else {
                        txt_reso.visibility = View.GONE
                    }
                }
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
                    // opening the album.
                    if (actionMode != null) {
                        val isSelected = toggleSelection(holder.g())
                        if (isSelected) {
                            holder.g.isActivated = false
                        }
                    } else {
                        activity.replaceFragment(DetailsFragment.newInstance(item!!.id.toString(), 102, item.name), "BaseDetailFragment")
                    }
                }

                setOnLongClickListener {
                    if (actionMode == null) {
                        holder.g.isActivated = true
                        actionMode = activity.startSupportActionMode(callback)
                        toggleSelection(holder.g())
                    } else {
                        holder.g.isActivated = false
                        actionMode!!.c()
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    true
                }

                // The card image repeats the row's click and long-click handling, so taps on it
                // behave the same.
                img_card.setOnClickListener {
                    if (actionMode != null) {
                        val isSelected = toggleSelection(holder.g())
                        if (isSelected) {
                            holder.g.isActivated = false
                        }
                    } else {
                        activity.replaceFragment(DetailsFragment.newInstance(item!!.id.toString(), 102, item.name), "BaseDetailFragment")
                    }
                }
                img_card.setOnLongClickListener {
                    if (actionMode == null) {
                        holder.g.isActivated = true
                        actionMode = activity.startSupportActionMode(callback)
                        toggleSelection(holder.g())
                    } else {
                        holder.g.isActivated = false
                        actionMode!!.c()
                    }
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
    override fun h(parent: ViewGroup, viewType: Int): RecyclerView.d0 {
        val viewHolder: RecyclerView.d0
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == viewTypeItem) {
            val v1 = inflater.inflate(R.layout.rw_music_artist, parent, false)
            viewHolder = ViewHolder(v1)
        } else if (viewType == viewTypeAd) {
            val v1 = inflater.inflate(R.layout.ad_row_big_unified, parent, false)
            viewHolder = NativeAdViewHolder(v1)
        } else {
            val v1 = inflater.inflate(R.layout.rw_music_artist, parent, false)
            viewHolder = ViewHolder(v1)
        }
        return viewHolder
    }

    /**
     * Returns true when the position was just added and false when it was removed. The position is
     * passed to a_4.d in both cases.
     */
    fun toggleSelection(position: Int): Boolean {
        var isSelected = false
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position)
            a_4.d(position, 1, null)
        } else {
            isSelected = true
            selectedPositions.add(position)
            a_4.d(position, 1, null)
        }
        return isSelected
    }

    /**
     * Every position gets an empty section label.
     */
    override fun a(position: Int): String {
        return ""
    }
}
