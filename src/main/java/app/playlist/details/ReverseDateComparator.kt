/*
 * Sorts songs by dateAdded descending by swapping the operands of compareTo.
 */
package app.playlist.details

import app.filebrowser.model.Song

/**
 * Newest first: songs with a later dateAdded come earlier.
 */
class ReverseDateComparator : Comparator<Song> {
    override fun compare(first: Song, second: Song): Int = second.dateAdded.compareTo(first.dateAdded)
}
