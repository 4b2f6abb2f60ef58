package unnamed;

import android.view.View;

import app.video.folders.PlaylistAdapter;

/**
 * Mode 0 starts action mode and selects the row, and mode 1 forwards the press to the holder's g.
 * Any other mode throws NullPointerException.
 */
public final class ToggleActionModeLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object holder;
    public final Object item;

    public ToggleActionModeLongClickListener(int mode, Object holder, Object item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                return ((PlaylistAdapter.PlaylistItemHolder) this.holder).g.performLongClick();
            }
            throw null;
        } else if (((PlaylistAdapter.PlaylistItemHolder) this.holder).g() != -1) {
            PlaylistAdapter playlistAdapter = ((PlaylistAdapter.PlaylistItemHolder) this.holder).adapter;
            // Action mode starts only once. While it is active, a long press does not toggle the
            // selection.
            if (playlistAdapter.actionMode == null) {
                playlistAdapter.actionMode = playlistAdapter.activity.e0(playlistAdapter.actionCallback);
                ((PlaylistAdapter.PlaylistItemHolder) this.holder).adapter.toggleSelection(((PlaylistAdapter.PlaylistItemHolder) this.holder).g());
            }
            return true;
        } else {
            return true;
        }
    }
}
