/*
 * Shows one playlist's songs in a RecyclerView: position 0 is a header with the title, song count
 * and total length, and each later position is the song at index position - 1. Tapping a song
 * plays the whole list from that song, the row menu opens a bottom sheet of actions for that song
 * alone, and a long press opens a contextual action mode for multi-select. Selection is kept as
 * adapter positions in the caller's selectedPositions list. toggleSelection, the select-all box
 * and onDestroyActionMode edit that list, and onActionItemClicked turns it back into songs for
 * SongActions.performAction.
 */
package app.playlist.details

import android.annotation.SuppressLint
import android.os.Bundle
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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.audio.settings.MusicPlayerRemote as MusicUtils
import app.constants.ViewIds
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import vqp.cod.live.R
import vqp.cod.live.widgets.SqureImageView

/**
 * selectedPositions belongs to the caller and is changed in place, never replaced. newSongId is
 * read on every bind, so changing it affects rows as they are next bound.
 */
class DetailsAdapter(val activity: AppCompatActivity, private val selectedPositions: ArrayList<Int>, var newSongId: Long)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {


    private val trackViewType = 1
    private val headerViewType = 2
    /**
     * Backing list for the track rows; nothing here notifies the adapter when it is replaced or
     * changed, so the caller must.
     */
    var songs:ArrayList<Song> = java.util.ArrayList()
    val tag="DetailsAdapter"
    var title="";
    /**
     * Mirrors the select-all checkbox; reset to false when the mode ends so the next mode opens
     * unchecked.
     */
    var allSelected = false
    /**
     * Set by the first long press and cleared in onDestroyActionMode; the card click listener
     * checks it to choose between toggling and playing.
     */
    var actionMode: ActionMode? = null
    // the header row comes before the first song
    private val rowAdjustment = 1
    val actionCallback= object: ActionMode.Callback {

        @SuppressLint("CheckResult")
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // A missing select-all item or an action view that is not a CheckBox throws here; the
            // exception is caught and printed.
            try {
                var menuAllSelect = menu.findItem(R.id.action_selectall)
                val checkBox = menuAllSelect.actionView as CheckBox
                // The listener is detached before isChecked is set, so restoring the box does not
                // fire it and clear or refill the selection.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.isChecked = allSelected;
                checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                        allSelected = isChecked
                        // Select-all rebuilds the list from scratch with every track position from
                        // 1 to itemCount - 1, skipping the header: with 3 songs itemCount is 4 and
                        // the list becomes [1, 2, 3]. Unchecking leaves it empty.
                        selectedPositions.clear()
                        if (allSelected) {
                            var i = 1
                            while (i < itemCount) {
                                selectedPositions.add(i)
                                i++
                            }
                        }
                        this@DetailsAdapter.notifyDataSetChanged()
                    }
                });

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null;
            // Whether the mode ends through finish() or by the user closing it, the whole
            // selection is dropped and all rows redraw.
            selectedPositions.clear()
            this@DetailsAdapter.notifyDataSetChanged()
            allSelected = false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            // Songs are gathered in list order, not tap order, by testing each song's row position
            // (index + 1): selected positions [3, 1] give songs[0] then songs[2].
            var tracks = ArrayList<Song>()
            for (i in songs.withIndex()) {
                if (selectedPositions.contains(i.index+rowAdjustment)) {
                    tracks.add(i.value)
                }
            }

            SongActions.performAction(activity, item.itemId, tracks)
            // finish() runs onDestroyActionMode, which clears selectedPositions; tracks was built
            // before it, so the action still gets its songs.
            mode?.finish()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.frag_action_mod_album, menu)
            return true
        }
    }

    /**
     * One header row plus one row per song, so an empty list still shows the header.
     */
    override fun getItemCount(): Int {
        return songs.size + rowAdjustment ;
    }

    override fun getItemViewType(position: Int): Int {
        if(position==0){
            return headerViewType;
        }else{
            return trackViewType

        }
    }

    override fun onBindViewHolder(mediaViewHolder: RecyclerView.ViewHolder, position: Int) {
        when (mediaViewHolder.itemViewType) {
            headerViewType -> {

                // Sums every song's duration in milliseconds: songs of 60000, 90000 and 30000 give
                // 180000, which formatDurationMillis formats after the count 3 and the tracks
                // string.
                var totalDur:Long=0;
                songs.forEach {
                    totalDur+=it.duration;
                }
                var sub = "" + songs.size + " " + activity.getString(R.string.tracks)+"  .  "+SongActions.formatDurationMillis(activity,totalDur)
                (mediaViewHolder as HeaderViewHolder).bind(title, sub)
            }
            trackViewType -> {
                val viewHolder = mediaViewHolder as TrackViewHolder
                val track = songs[position - rowAdjustment];
                viewHolder.bind(track)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any unknown view type falls back to the track layout.
        return when (viewType) {
            headerViewType -> HeaderViewHolder(inflater.inflate(R.layout.lay_music_details_header, parent, false))
            trackViewType -> TrackViewHolder(inflater.inflate(R.layout.rw_music_track, parent, false))
            else -> TrackViewHolder(inflater.inflate(R.layout.rw_music_track, parent, false))
        }
    }

    /**
     * Views are looked up by id on every bind, and the lookups throw if rw_music_track lacks an
     * id. Listeners are attached again on each bind and read adapterPosition only when they fire.
     */
    private inner class TrackViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(song: Song) {
            val title  = itemView.findViewById<TextView>(ViewIds.txt_title)
            title!!.text = song.title
            var resolution  = itemView.findViewById<TextView>(ViewIds.txt_reso)
            resolution!!.text = song.resolution
            var duration  = itemView.findViewById<TextView>(ViewIds.txt_dur)
            duration!!.text = SongActions.formatDurationMillis(activity,song.duration)
            var songId = song.id.toLong();
            // Only the song whose id equals newSongId shows the badge. Other rows use INVISIBLE,
            // which keeps the badge's space.
            if (songId == newSongId) {
                itemView.findViewById<ImageView>(ViewIds.img_new).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(ViewIds.img_new).visibility = View.INVISIBLE
            }
            val selected = selectedPositions.contains(adapterPosition)
            itemView.findViewById<ImageView>(ViewIds.img_selection).visibility = if (selected) View.VISIBLE else View.INVISIBLE
            SongActions.loadSongAlbumArt(activity,song,itemView.findViewById<SqureImageView>(ViewIds.img_thumb))

            // Builds a one-entry option list from menu_bottomsheet_track, then shows the sheet
            // from inside Helpers.runInBackground and Helpers.runOnMainThread.
            itemView.findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener{
                var options = ArrayList<OptionItem>();
                val optionsItem            = OptionItem(R.menu.menu_bottomsheet_track, null);
                options.add(optionsItem)

                app.util.Helpers.runInBackground {
                    var paths = arrayListOf(song.path.toString())
                    app.util.Helpers.runOnMainThread {
                        val sheet = OptionsBottomSheet()
                        val bundle = Bundle()
                        bundle.putSerializable("options", options)
                        bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
                        bundle.putInt("columns", 1)
                        bundle.putString("header", song.title)
                        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
                        sheet.arguments = bundle

                        sheet.onOptionSelected = object : OptionsBottomSheet.OptionListener {
                            override fun onOptionSelected(category: String?, option: MenuOption) {
                                // The chosen option id is applied to a one-song list. The action
                                // mode, by contrast, acts on every selected song.
                                SongActions.performAction(activity, option.id, arrayListOf(song))
                            }

                        }
                        sheet.show(activity.supportFragmentManager, "custom")
                    }
                }
            }
            // Plays the whole songs list starting at this row's index (position - 1); an empty
            // list shows a toast instead.
            itemView.setOnClickListener{

                var tracks:ArrayList<Song> =songs
                var pos  = adapterPosition
                if (tracks.size>0){
                    MusicUtils.play(activity,tracks,pos-rowAdjustment)
                }else{
                    Toast.makeText(activity,"No Tracks Found",Toast.LENGTH_SHORT).show()
                }

            }
            itemView.setOnLongClickListener {
                // A mode already open is kept, as a new one would end it and clear its selection.
                // The !! throws if startSupportActionMode returns null.
                if (actionMode == null) actionMode = activity.startSupportActionMode(actionCallback)!!
                toggleSelection(adapterPosition)
                true
            }
            // While the action mode is open, a card tap toggles this row and closes the mode once
            // the last selection is removed. Otherwise it plays, as a row tap does.
            itemView.findViewById<MaterialCardView>(ViewIds.img_card) .setOnClickListener {
                val pos=adapterPosition;
                if (actionMode != null) {
                    toggleSelection(pos)
                    if (selectedPositions.size == 0) {
                        actionMode!!.finish()
                        return@setOnClickListener
                    }
                } else {
                    var tracks:ArrayList<Song> =songs
                    var pos  = adapterPosition
                    if (tracks.size>0){
                        MusicUtils.play(activity,tracks,pos-rowAdjustment)
                    }else{
                        Toast.makeText(activity,"No Tracks Found",Toast.LENGTH_SHORT).show()
                    }

                }
            }
            // Same as the row long press: opens the mode if none is open, then toggles this row.
            itemView.findViewById<MaterialCardView>(ViewIds.img_card).setOnLongClickListener(View.OnLongClickListener {
                if (actionMode == null) actionMode = activity.startSupportActionMode(actionCallback)!!
                toggleSelection(adapterPosition)
                return@OnLongClickListener true
            })

        }

    }

    /**
     * Flips one position in selectedPositions and returns the new state, true when the position is
     * now selected. remove(pos) removes the value pos, not the element at index pos, and
     * notifyItemChanged rebinds only that row so its mark redraws.
     */
    fun toggleSelection(pos: Int):Boolean {
        var select: Boolean;
        if (selectedPositions.contains(pos)) {
            selectedPositions.remove(pos)
            this.notifyItemChanged(pos)
            select=false;
        } else {
            selectedPositions.add(pos)
            this.notifyItemChanged(pos)
            select=true;
        }
        return select;
    }
    private inner class HeaderViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(title:String,subtitle:String) {
            itemView.findViewById<TextView>(ViewIds.txt_title).setText(title)
            itemView.findViewById<TextView>(ViewIds.txt_subtitle).setText(subtitle)
        }

    }
    override fun getSectionName(position: Int): String {
       return  ""
    }




}
