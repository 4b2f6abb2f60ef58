/*
 * Handles long presses on a genre row, with the mode fixed at construction choosing what a press
 * does. In mode 0 it works through the holder's GenreAdapter: when no action mode is running, it
 * starts one on the adapter's activity with the adapter's callback, stores it back on the adapter,
 * and toggles the pressed row's selection. Mode 1 re-dispatches the press to the holder's
 * itemView, so that view's own long-click listener returns the result.
 */
package app.ui.album;

import android.view.View;

/**
 * Mode 0 starts action mode and selects the row, and mode 1 forwards the press to the holder's row.
 * Any other mode throws NullPointerException.
 */
public final class GenreLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final Object holder;
    public final Object item;

    public GenreLongClickListener(int mode, Object holder, Object item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                return ((GenreAdapter.ViewHolder) this.holder).itemView.performLongClick();
            }
            throw null;
        } else if (((GenreAdapter.ViewHolder) this.holder).getAdapter().getActionMode() == null) {
            GenreAdapter genreAdapter = ((GenreAdapter.ViewHolder) this.holder).getAdapter();
            // Storing the result is what makes the null check above skip later long presses.
            genreAdapter.setActionMode(genreAdapter.getActivity().startSupportActionMode(((GenreAdapter.ViewHolder) this.holder).getAdapter().getCallback()));
            ((GenreAdapter.ViewHolder) this.holder).getAdapter().toggleSelection(((GenreAdapter.ViewHolder) this.holder).getAdapterPosition());
            return true;
        } else {
            // While an action mode is already running, the press is consumed without touching the
            // selection.
            return true;
        }
    }
}
