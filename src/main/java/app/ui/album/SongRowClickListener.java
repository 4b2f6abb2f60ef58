/*
 * Handles clicks on track rows of a MediaListAdapter. The anchor is the clicked row's View, which
 * supplies the context and the debug-log tag; the holder is the row's TrackHolder and the item its
 * Song. Mode 0 builds an OptionsBottomSheet from the track menu, with the song name as header and
 * a SongOptionListener over just that song. Mode 1 logs the click and opens a queue made of this
 * single song.
 */
package app.ui.album;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.filebrowser.model.Song;
import app.audio.settings.MusicPlayerRemote;
import app.folder.options.OptionItem;
import app.folder.options.OptionsBottomSheet;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import vqp.cod.live.R;

/**
 * One listener class serves two click behaviours chosen by mode: 0 opens the song's options sheet
 * and 1 plays the song. Any other mode ends in a thrown NullPointerException.
 */
public final class SongRowClickListener implements View.OnClickListener {
    public final int mode;
    public final Object anchor;
    public final Object item;
    public final Object holder;
    public final Object extra;

    public SongRowClickListener(int mode, Object anchor, Object item, Object holder, Object extra) {
        this.mode = mode;
        this.anchor = anchor;
        this.item = item;
        this.holder = holder;
        this.extra = extra;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode != 1) {
                throw null;
            }
            // Logger tags this message with the anchor view's class name.
            app.util.Helpers.debug((View) anchor, "onclickeditem");
            // When getAdapterPosition() returns -1 the click is dropped and nothing plays.
            if (((MediaListAdapter.TrackHolder) this.holder).getAdapterPosition() != -1) {
                // The queue holds only this song, starting at index 0.
                MusicPlayerRemote.openQueue(new ArrayList<>(Arrays.asList((Song) this.item)), 0, true);
                return;
            }
            return;
        }
        // The share listener is given a one-element list holding only the tapped song.
        ArrayList songs = new ArrayList<>(Arrays.asList((Song) this.item));
        MediaListAdapter.TrackHolder holder = (MediaListAdapter.TrackHolder) this.holder;
        // The context comes from the anchor view, whereas the queue sheet takes its context from
        // its adapter.
        Context context = ((View) anchor).getContext();
        String header = ((Song) this.item).getName();
        Objects.requireNonNull(holder);
        ArrayList options = new ArrayList();
        // One OptionItem carries the whole track menu, which the sheet lists in the single column
        // set below.
        options.add(new OptionItem(Integer.valueOf(R.menu.menu_bottomsheet_track), null));
        // SongOptionListener keeps this list itself, so the chosen action acts on exactly the
        // tapped song.
        SongOptionListener shareListener = new SongOptionListener(context, songs);
        OptionsBottomSheet sheet = new OptionsBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("options", options);
        bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item);
        bundle.putInt("columns", 1);
        bundle.putString("header", header);
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header);
        sheet.setArguments(bundle);
        sheet.optionListener = shareListener;
        // The view's context is cast to AppCompatActivity, so this listener only works inside that
        // activity type; any other context throws ClassCastException.
        sheet.show(((AppCompatActivity) context).getSupportFragmentManager(), "custom");
    }
}
