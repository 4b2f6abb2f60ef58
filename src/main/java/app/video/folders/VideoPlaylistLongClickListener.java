/*
 * Long presses on playlist rows branch on mode, share the holder's adapter state, and return true
 * in every mode-0 case.
 */
package app.video.folders;

import android.view.View;

/**
 * Mode 0 starts action mode and selects the row, and mode 1 forwards the press to the holder's row.
 * Any other mode throws NullPointerException.
 */
public final class VideoPlaylistLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object holder;
    public final Object item;

    public VideoPlaylistLongClickListener(int mode, Object holder, Object item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                // Returns whatever the row view's own long-click handling reports.
                return ((PlaylistAdapter.AdapterViewHolder) this.holder).itemView.performLongClick();
            }
            throw null;
        } else if (((PlaylistAdapter.AdapterViewHolder) this.holder).getAdapterPosition() != -1) {
            PlaylistAdapter playlistAdapter = ((PlaylistAdapter.AdapterViewHolder) this.holder).adapter;
            // Starting only when actionMode is null means later long presses during action mode
            // change nothing, so selection is toggled just once, at start.
            if (playlistAdapter.actionMode == null) {
                playlistAdapter.actionMode = playlistAdapter.activity.startSupportActionMode(playlistAdapter.actionCallback);
                ((PlaylistAdapter.AdapterViewHolder) this.holder).adapter.toggleSelection(((PlaylistAdapter.AdapterViewHolder) this.holder).getAdapterPosition());
            }
            return true;
        } else {
            return true;
        }
    }
}
