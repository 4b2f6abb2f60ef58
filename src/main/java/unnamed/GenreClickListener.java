package unnamed;

import android.view.View;

import app.ui.album.AlbumSongAdapter;
import app.audio.fragment.DetailsFragment;
import app.filebrowser.model.NamedItem;

import i0.w.c.j;

import vqp.cod.live.R;
import vqp.cod.live.activity.MainActivity;

/**
 * In mode 0, a tap toggles selection while action mode is active and otherwise opens the details
 * fragment. Mode 1 forwards the tap as a click on the holder's g, and any other mode throws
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
                ((AlbumSongAdapter.ViewHolder) this.holder).g.performClick();
                return;
            }
            throw null;
        } else if (((AlbumSongAdapter.ViewHolder) this.holder).g() != -1) {
            AlbumSongAdapter albumAdapter = ((AlbumSongAdapter.ViewHolder) this.holder).adapter;
            // While action mode is active, a tap only changes the selection and never navigates.
            if (albumAdapter.actionMode != null) {
                // When toggleSelection returns false and allSelected was set, the flag is cleared
                // and actionMode.i() is called. In every other case nothing more happens.
                if (!albumAdapter.toggleSelection(((AlbumSongAdapter.ViewHolder) this.holder).g())) {
                    AlbumSongAdapter selectionAdapter = ((AlbumSongAdapter.ViewHolder) this.holder).adapter;
                    if (selectionAdapter.allSelected) {
                        selectionAdapter.allSelected = false;
                        m0.b.p.a actionMode = selectionAdapter.actionMode;
                        if (actionMode != null) {
                            actionMode.i();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            String tag = DetailsFragment.TAG;
            NamedItem namedItem = (NamedItem) this.item;
            // A null item or a null name ends in a thrown exception instead of opening the details
            // fragment with missing data.
            if (namedItem == null) {
                j.j();
                throw null;
            }
            // The numeric id is passed to the fragment as a string.
            String id = String.valueOf(namedItem.id);
            int requestType = albumAdapter.requestType;
            String name = ((NamedItem) this.item).name;
            if (name == null) {
                j.j();
                throw null;
            }
            DetailsFragment newInstance = DetailsFragment.newInstance(id, requestType, name);
            m0.m.d.r fragmentManager = albumAdapter.activity.T();
            // Each tap builds a new transaction on the activity's fragment manager.
            m0.m.d.a transaction = new m0.m.d.a(fragmentManager);
            boolean activityVisible = MainActivity.isActivityVisible;
            transaction.h(R.id.fragmentContainer, newInstance, "frSub");
            transaction.c("genre_detail_frag");
            transaction.d();
        }
    }
}
