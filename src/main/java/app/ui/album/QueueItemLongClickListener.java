/*
 * Long-press counterpart of QueueItemClickListener for queue rows. In mode 0 it passes the row's
 * current adapter position and Song to the adapter's SongActionListener through onItemLongClick.
 * Mode 1 re-dispatches the press as a long click on the holder's itemView, so that view's own
 * listener decides the result.
 */
package app.ui.album;

import android.view.View;

import app.filebrowser.model.Song;

/**
 * Mode 0 reports a long press to the adapter's action listener, and mode 1 forwards it as a long
 * press on the holder's row. Any other mode throws NullPointerException.
 */
public final class QueueItemLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object holder;
    public final Object item;

    public QueueItemLongClickListener(int mode, Object holder, Object item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                return ((PlayingQueueAdapter.QueueViewHolder) this.holder).itemView.performLongClick();
            }
            throw null;
        } else if (((PlayingQueueAdapter.QueueViewHolder) this.holder).getAdapter().getActionListener() == null || ((PlayingQueueAdapter.QueueViewHolder) this.holder).getAdapterPosition() == -1) {
            return true;
        } else {
            PlayingQueueAdapter.SongActionListener songActionListener = ((PlayingQueueAdapter.QueueViewHolder) this.holder).getAdapter().getActionListener();
            if (songActionListener != null) {
                songActionListener.onItemLongClick(((PlayingQueueAdapter.QueueViewHolder) this.holder).getAdapterPosition(), (Song) this.item);
                return true;
            }
            throw null;
        }
    }
}
