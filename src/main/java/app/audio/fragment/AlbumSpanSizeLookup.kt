package app.audio.fragment

import androidx.recyclerview.widget.GridLayoutManager

class AlbumSpanSizeLookup(val config: AlbumFragment.SpanConfig) :
    GridLayoutManager.SpanSizeLookup() {

    // The first item takes the whole row, every other item one column.
    override fun getSpanSize(position: Int): Int {
        // Layout throws if this exceeds the grid's span count, so both must match.
        when (position) {
            0 -> return config.spanCount
        }
        return 1
    }
}
