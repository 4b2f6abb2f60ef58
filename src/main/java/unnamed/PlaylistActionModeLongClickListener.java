package unnamed;

import android.view.View;

import app.ui.album.AlbumSongAdapter;

/**
 * Mode 0 starts action mode and selects the row, and mode 1 forwards the press to the holder's g.
 * Any other mode throws NullPointerException.
 */
public final class PlaylistActionModeLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object holder;
    public final Object item;

    public PlaylistActionModeLongClickListener(int mode, Object holder, Object item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                return ((AlbumSongAdapter.ViewHolder) this.holder).g.performLongClick();
            }
            throw null;
        } else if (((AlbumSongAdapter.ViewHolder) this.holder).adapter.actionMode == null) {
            AlbumSongAdapter albumAdapter = ((AlbumSongAdapter.ViewHolder) this.holder).adapter;
            // Storing the result is what makes the null check above skip later long presses.
            albumAdapter.actionMode = albumAdapter.activity.e0(((AlbumSongAdapter.ViewHolder) this.holder).adapter.callback);
            ((AlbumSongAdapter.ViewHolder) this.holder).adapter.toggleSelection(((AlbumSongAdapter.ViewHolder) this.holder).g());
            return true;
        } else {
            return true;
        }
    }
}
