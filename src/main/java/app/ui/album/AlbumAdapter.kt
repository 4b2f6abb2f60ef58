/*
 * Binds a music album list to a RecyclerView: adapter position 0 is a header holding a horizontal
 * strip of new albums driven by a nested adapter, and every later position maps to albums[position
 * - headerCount]. Row selection lives in the caller's selectedPositions list as adapter positions,
 * not album indexes. toggleSelection and the select-all checkbox fill that list, and the
 * action-mode callback turns it into album ids and hands them to AlbumSongsLoad on a background
 * thread. Ending the action mode clears the selection and rebinds all rows. Holders of the ad view
 * type check connectivity before an ad is loaded into them.
 */
package app.ui.album

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.filebrowser.AdLoader
import app.filebrowser.SongActions
import app.filebrowser.model.Album
import app.nativead.NativeAdViewHolder
import app.playlist.details.AlbumAdapter as NewAlbumAdapter
import app.video.folders.BaseViewHolder
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import vqp.cod.live.R
import vqp.cod.live.widgets.SqureImageView

/**
 * selectedPositions belongs to the caller and is changed in place here; newAlbumId picks which
 * album row shows the new badge and is passed to the nested adapter on every header bind.
 */
class AlbumAdapter(@JvmField val activity: AppCompatActivity, @JvmField val selectedPositions: ArrayList<Int>, @JvmField var newAlbumId: Long) : BaseSongAdapter(activity), FastScrollRecyclerView.SectionedAdapter {
    /**
     * Created on the first header bind with hasNewAlbums set, then reused on later binds.
     */
    var innerAdapter: NewAlbumAdapter? = null
    /**
     * When false the header row is hidden rather than removed, so album rows still start at
     * position 1.
     */
    var hasNewAlbums = false
    val tag = "AlbumAdapter_all"

    @JvmField
    var albums: List<Album> = ArrayList()

    @JvmField
    var newAlbums: List<Album> = ArrayList()

    init {
        // A headerCount of 1 reserves position 0 for the new-albums header; every index conversion
        // below subtracts it.
        requestType = 101
        headerCount = 1
    }

    /**
     * Fast-scroll label is the first character of the album name, uppercased. For example,
     * position 3 reads albums[2], and a name "jazz" gives "J". The header position, an
     * out-of-range position or an empty name gives an empty string.
     */
    override fun getSectionName(pos: Int): String {
        return albums.getOrNull(pos - headerCount)?.name?.takeIf { it.isNotEmpty() }?.get(0)?.toString()?.uppercase() ?: ""
    }
    val callback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {

            val action = item.title.toString()
            val ids = Array(selectedPositions.size) { "" }
            var i = 0
            for (pos in selectedPositions) {
                // Ids are collected before mode.finish() below, because onDestroyActionMode clears
                // selectedPositions.
                ids[i++] = albums.get(pos - headerCount).id.toString()
            }
            app.util.Helpers.runInBackground(AlbumSongsLoad(this@AlbumAdapter, item, ids))
            mode?.finish()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.frag_action_mod_album, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            try {
                val menuItem = menu.findItem(R.id.action_selectall)
                val checkBox = menuItem.actionView as CheckBox
                // The listener is detached while the saved state is restored, so setting isChecked
                // does not run the select-all logic and rebind every row.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = allSelected
                checkBox.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                    allSelected = isChecked
                    selectedPositions.clear()
                    if (allSelected) {
                        val size = itemCount
                        // Selects every album row but not the header. For example, 3 albums give
                        // itemCount 4 and positions 1, 2 and 3.
                        for (i in headerCount until size) {
                            selectedPositions.add(i)
                        }
                    }
                    notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        // Runs whenever the mode ends, including after an action click, so selection state is
        // reset in one place.
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            selectedPositions.clear()
            notifyDataSetChanged()
            allSelected = false
        }
    }

    override fun getItemCount(): Int {
        // Keeps one extra slot for the header even when hasNewAlbums is false.
        return albums.size + headerCount
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the header; every other position is an album row.
        return if (position == 0) viewTypeHeader else viewTypeItem
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = holder.itemViewType
        if (type == viewTypeHeader) {
            val viewHolder = holder as NewAlbumsViewHolder
            val albums = newAlbums
            if (hasNewAlbums) {
                val itemView = viewHolder.itemView
                viewHolder.show()
                val rv = itemView.findViewById<RecyclerView>(ViewIds.inner_recyclerView)
                // The layout manager and adapter are attached once; later binds only refresh the
                // data.
                if (rv.layoutManager == null) {
                    val layoutManager = LinearLayoutManager(rv.context, RecyclerView.HORIZONTAL, false)
                    rv.layoutManager = layoutManager
                }
                if (innerAdapter == null) {
                    innerAdapter = NewAlbumAdapter(activity, newAlbumId)
                }
                if (innerAdapter != null) {
                    // The new-album id is pushed on every bind so that a changed newAlbumId
                    // reaches the strip.
                    innerAdapter!!.currentAlbumId = newAlbumId
                    innerAdapter!!.submitList(albums)
                }
                if (rv.adapter == null) {
                    rv.adapter = innerAdapter
                    rv.setHasFixedSize(true)
                } else {
                    rv.adapter!!.notifyDataSetChanged()
                }
                // Section titles are written only when the strip has albums; an empty list leaves
                // the layout's own text.
                if (albums.isNotEmpty()) {
                    itemView.findViewById<TextView>(ViewIds.txt_title_new).text = itemView.context.getString(R.string.new_album)
                    itemView.findViewById<TextView>(ViewIds.txt_title_all).text = itemView.context.getString(R.string.all_albums)
                }
            } else {
                viewHolder.hide()
            }
        } else if (type == viewTypeItem) {
            val viewHolder = holder as AlbumViewHolder
            val album = albums[position - headerCount]
            val itemView = viewHolder.itemView
            val imgNew = itemView.findViewById<ImageView>(ViewIds.img_new)
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            if (album.id == newAlbumId) imgNew.visibility = View.VISIBLE else imgNew.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(ViewIds.txt_title).text = album.name
            itemView.findViewById<TextView>(ViewIds.txt_reso).text = album.artist
            // adapterPosition uses the same header-offset coordinates as selectedPositions.
            val contains = selectedPositions.contains(viewHolder.adapterPosition)
            itemView.findViewById<ImageView>(ViewIds.img_selection).visibility = if (!contains) View.INVISIBLE else View.VISIBLE
            val sArtworkUri = Uri.parse("content://media/external/audio/albumart")
            val artUri = Uri.withAppendedPath(sArtworkUri, album.id.toString())
            SongActions.loadAlbumArt(activity, artUri, itemView.findViewById<SqureImageView>(ViewIds.img_thumb))
            itemView.findViewById<ImageView>(ViewIds.img_menu_album).setOnClickListener(AlbumCardMenuClickListener(itemView, viewHolder, album))
            itemView.findViewById<MaterialCardView>(ViewIds.img_card).setOnClickListener(AlbumClickListener(itemView, album))
            itemView.findViewById<MaterialCardView>(ViewIds.img_card).setOnLongClickListener(AlbumLongClickListener(viewHolder, album))
            // Clicks and long clicks on the row itself are forwarded to the card, so the card's
            // listeners handle both.
            itemView.setOnLongClickListener(CardLongClickListener(itemView))
            itemView.setOnClickListener(CardClickForwarder(itemView))
        } else if (type == viewTypeAd) {
            val viewHolder = holder as NativeAdViewHolder
            println()
            // true when any network is connected; stays true if the lookup throws
            var connected = true
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networks = connectivityManager.allNetworks
                var index = 0
                // Stops at the first CONNECTED network. Walking past the last one, including an
                // empty array, sets connected to false. A null NetworkInfo throws inside the try
                // and leaves connected true.
                while (true) {
                    if (index >= networks.size) {
                        connected = false
                        break
                    }
                    if (connectivityManager.getNetworkInfo(networks[index])!!.state == NetworkInfo.State.CONNECTED) {
                        break
                    }
                    index++
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The cached ad and stableIdBase are passed in; a successful load caches the new ad
            // and resets stableIdBase to the current time.
            if (connected) {
                AdLoader.loadAd(context, stableIdBase, adLoader, viewHolder, object : AdLoader.AdLoadListener {
                    override fun onAdLoaded(ad: UnifiedNativeAd?) {
                        adLoader = ad
                        stableIdBase = System.currentTimeMillis()
                    }
                })
            } else viewHolder.hide()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == viewTypeHeader) {
            val view = inflater.inflate(R.layout.lay_new_items_rv_album, parent, false)
            holder = NewAlbumsViewHolder(view)
        } else if (viewType == viewTypeItem) {
            val view = inflater.inflate(R.layout.rw_music_card, parent, false)
            holder = AlbumViewHolder(view)
        } else if (viewType == viewTypeAd) {
            val view = inflater.inflate(R.layout.ad_row_big_unified, parent, false)
            holder = NativeAdViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.rw_music_card, parent, false)
            holder = AlbumViewHolder(view)
        }
        return holder
    }

    /**
     * Returns the new selected state of position, which is an adapter position that includes the
     * header offset.
     */
    fun toggleSelection(position: Int): Boolean {
        val selected: Boolean
        if (selectedPositions.contains(position)) {
            selected = false
            // Boxing makes this remove the value position rather than the element at that index.
            selectedPositions.remove(Integer.valueOf(position))
            notifyItemChanged(position)
        } else {
            selected = true
            selectedPositions.add(position)
            notifyItemChanged(position)
        }
        return selected
    }

    /**
     * Gives code that holds only the view holder access to the enclosing adapter.
     */
    inner class AlbumViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val adapter: AlbumAdapter
            get() = this@AlbumAdapter
    }
    /**
     * Its show() and hide() toggle the header row in onBindViewHolder.
     */
    inner class NewAlbumsViewHolder(item: View) : BaseViewHolder(item)
}
