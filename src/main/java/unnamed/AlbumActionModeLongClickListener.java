package unnamed;

import android.view.View;

import app.ui.album.ArtistListAdapter;

public final class AlbumActionModeLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object holder;
    public final Object item;

    public AlbumActionModeLongClickListener(int mode, Object holder, Object item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                return ((ArtistListAdapter.ArtistViewHolder) this.holder).g.performLongClick();
            }
            throw null;
        } else if (((ArtistListAdapter.ArtistViewHolder) this.holder).adapter.actionMode == null) {
            ArtistListAdapter artistAdapter = ((ArtistListAdapter.ArtistViewHolder) this.holder).adapter;
            artistAdapter.actionMode = artistAdapter.activity.e0(artistAdapter.actionModeCallback);
            ((ArtistListAdapter.ArtistViewHolder) this.holder).adapter.toggleSelection(((ArtistListAdapter.ArtistViewHolder) this.holder).g());
            return true;
        } else {
            return true;
        }
    }
}
