/*
 * The long-press counterpart of ComposerClickListener. Mode 1 forwards to the row's
 * performLongClick. Mode 0 starts the adapter's action mode and selects the pressed row, unless a
 * mode is already running. Because holder is typed Object, each use casts it to
 * ComposerViewHolder.
 */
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
                return ((ComposerAdapter.ComposerViewHolder) this.holder).itemView.performLongClick();
            }
            // Any mode other than 0 or 1 reaches throw null, which in Java raises a
            // NullPointerException.
            throw null;
        } else if (((ComposerAdapter.ComposerViewHolder) this.holder).getAdapter().getActionMode() == null) {
            ComposerAdapter artistAdapter = ((ComposerAdapter.ComposerViewHolder) this.holder).getAdapter();
            // The mode is stored on the adapter before the row is toggled, so its tap listener
            // sees action mode as active.
            artistAdapter.setActionMode(artistAdapter.getActivity().startSupportActionMode(artistAdapter.getActionModeCallback()));
            ((ComposerAdapter.ComposerViewHolder) this.holder).getAdapter().toggleSelection(((ComposerAdapter.ComposerViewHolder) this.holder).getAdapterPosition());
            return true;
        } else {
            // When a mode is already active the press is consumed and the selection is left
            // unchanged.
            return true;
        }
    }
}
