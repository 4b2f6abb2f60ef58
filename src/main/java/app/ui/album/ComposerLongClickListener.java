package app.ui.album;

import android.view.View;

public final class ComposerLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object holder;
    public final Object item;

    public ComposerLongClickListener(int mode, Object holder, Object item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                return ((ArtistListAdapter.ArtistViewHolder) this.holder).itemView.performLongClick();
            }
            throw null;
        } else if (((ArtistListAdapter.ArtistViewHolder) this.holder).getAdapter().getActionMode() == null) {
            ArtistListAdapter artistAdapter = ((ArtistListAdapter.ArtistViewHolder) this.holder).getAdapter();
            artistAdapter.setActionMode(artistAdapter.getActivity().startSupportActionMode(artistAdapter.getActionModeCallback()));
            ((ArtistListAdapter.ArtistViewHolder) this.holder).getAdapter().toggleSelection(((ArtistListAdapter.ArtistViewHolder) this.holder).getAdapterPosition());
            return true;
        } else {
            return true;
        }
    }
}
