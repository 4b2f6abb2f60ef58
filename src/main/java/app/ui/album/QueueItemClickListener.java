/*
 * Handles clicks on rows of the playing queue, with the mode fixed at construction deciding what a
 * click does. The holder is a PlayingQueueAdapter.QueueViewHolder, and its adapter supplies the
 * context, the action listener and the target of queue actions; the item is the row's Song. Mode 0
 * builds an OptionsBottomSheet from the queue menu, with the song name as header and a
 * QueueOptionListener. Mode 1 passes the row's current position and song to the adapter's
 * SongActionListener.
 */
package app.ui.album;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.filebrowser.model.Song;
import app.folder.options.OptionItem;
import app.folder.options.OptionsBottomSheet;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import vqp.cod.live.R;

/**
 * Mode 0 opens the queue options sheet, mode 1 reports the click to the adapter's action listener,
 * and mode 2 re-dispatches it as a click on the holder's row. Any other mode throws
 * NullPointerException.
 */
public final class QueueItemClickListener implements View.OnClickListener {
    public final int mode;
    public final Object holder;
    public final Object item;

    public QueueItemClickListener(int mode, Object holder, Object item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode != 1) {
                // Mode 2 adds no logic of its own; the outcome depends on the listener attached to
                // the row.
                if (mode != 2) {
                    throw null;
                }
                ((PlayingQueueAdapter.QueueViewHolder) this.holder).itemView.performClick();
                return;
            } else if (((PlayingQueueAdapter.QueueViewHolder) this.holder).getAdapter().getActionListener() != null && ((PlayingQueueAdapter.QueueViewHolder) this.holder).getAdapterPosition() != -1) {
                PlayingQueueAdapter.SongActionListener songActionListener = ((PlayingQueueAdapter.QueueViewHolder) this.holder).getAdapter().getActionListener();
                if (songActionListener != null) {
                    // The position is read again here, so it reflects the adapter's layout at the
                    // moment of the click.
                    songActionListener.onItemClick(((PlayingQueueAdapter.QueueViewHolder) this.holder).getAdapterPosition(), (Song) this.item);
                } else {
                    throw null;
                }
            }
        } else {
            // A new mutable list holding just the clicked song, so the queue options act on this
            // one row.
            ArrayList songs = new ArrayList<>(Arrays.asList((Song) this.item));
            PlayingQueueAdapter queueAdapter = ((PlayingQueueAdapter.QueueViewHolder) this.holder).getAdapter();
            // The song's name becomes the header shown above the options.
            String header = ((Song) this.item).getName();
            Objects.requireNonNull(queueAdapter);
            ArrayList options = new ArrayList();
            options.add(new OptionItem(Integer.valueOf(R.menu.menu_bottomsheet_queue), null));
            // The sheet uses the adapter's context rather than the clicked view's. The show call
            // below casts it to AppCompatActivity, so it must be that type.
            Context context = queueAdapter.getContext();
            // Queue options act on the adapter and a one-element list holding this song.
            QueueOptionListener queueListener = new QueueOptionListener(queueAdapter, songs);
            OptionsBottomSheet sheet = new OptionsBottomSheet();
            Bundle bundle = new Bundle();
            // The same keys and layouts as the genre and song sheets: one column of items under a
            // header layout.
            bundle.putParcelableArrayList("options", options);
            bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item);
            bundle.putInt("columns", 1);
            bundle.putString("header", header);
            bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header);
            sheet.setArguments(bundle);
            // The listener is set as a field, so it is not part of the Bundle arguments.
            sheet.optionListener = queueListener;
            sheet.show(((AppCompatActivity) context).getSupportFragmentManager(), "custom");
        }
    }
}
