package app.video.folders;

import android.view.View;

import vqp.cod.live.video.model.MediaWrapper;

/**
 * Mode 0 hands the tapped row's position to the queue adapter's selection listener (which plays
 * it), and mode 1 forwards the tap on the card to the row. Any other mode throws
 * NullPointerException.
 */
public final class QueueClickListener implements View.OnClickListener {
    public final int mode;
    public final VideoQueueAdapter.ItemViewHolder holder;
    public final MediaWrapper item;

    public QueueClickListener(int mode, VideoQueueAdapter.ItemViewHolder holder, MediaWrapper item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (mode == 1) {
            holder.itemView.performClick();
            return;
        }
        if (mode != 0) {
            throw null;
        }
        VideoQueueAdapter.SelectionListener listener = holder.getAdapter().getListener();
        // A row that is being removed has no position; the tap is then dropped.
        if (listener != null && holder.getAdapterPosition() != -1) {
            listener.onPositionChanged(holder.getAdapterPosition());
        }
    }
}
