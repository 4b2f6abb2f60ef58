package app.ui.album;

import android.view.View;

import app.audio.fragment.DetailsFragment;
import app.filebrowser.model.NamedItem;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentTransaction;

import vqp.cod.live.R;

/**
 * In mode 0, a tap toggles selection while action mode is active and otherwise opens the details
 * fragment. Mode 1 forwards the tap as a click on the holder's row, and any other mode throws
 * NullPointerException.
 */
public final class GenreClickListener implements View.OnClickListener {
    public final int mode;
    public final Object holder;
    public final Object item;

    public GenreClickListener(int mode, Object holder, Object item) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode == 1) {
                ((GenreAdapter.ViewHolder) this.holder).itemView.performClick();
                return;
            }
            throw null;
        } else if (((GenreAdapter.ViewHolder) this.holder).getAdapterPosition() != -1) {
            GenreAdapter genreAdapter = ((GenreAdapter.ViewHolder) this.holder).getAdapter();
            // While action mode is active, a tap only changes the selection and never navigates.
            if (genreAdapter.getActionMode() != null) {
                // When toggleSelection returns false and allSelected was set, the flag is cleared
                // and actionMode.invalidate() is called. In every other case nothing more happens.
                if (!genreAdapter.toggleSelection(((GenreAdapter.ViewHolder) this.holder).getAdapterPosition())) {
                    GenreAdapter selectionAdapter = ((GenreAdapter.ViewHolder) this.holder).getAdapter();
                    if (selectionAdapter.getAllSelected()) {
                        selectionAdapter.setAllSelected(false);
                        ActionMode actionMode = selectionAdapter.getActionMode();
                        if (actionMode != null) {
                            actionMode.invalidate();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            NamedItem namedItem = (NamedItem) this.item;
            // A null item or a null name ends in a thrown exception instead of opening the details
            // fragment with missing data.
            if (namedItem == null) {
                throw null;
            }
            // The numeric id is passed to the fragment as a string.
            String id = String.valueOf(namedItem.getId());
            int requestType = genreAdapter.getRequestType();
            String name = ((NamedItem) this.item).getName();
            if (name == null) {
                throw null;
            }
            DetailsFragment newInstance = DetailsFragment.Companion.newInstance(id, requestType, name);
            // Each tap builds a new transaction on the activity's fragment manager.
            FragmentTransaction transaction = genreAdapter.getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, newInstance, "frSub");
            transaction.addToBackStack("genre_detail_frag");
            transaction.commit();
        }
    }
}
