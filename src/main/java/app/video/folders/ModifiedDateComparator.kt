/*
 * Sorts items newest first by lastModified; any item that is not a MediaWrapper makes the cast
 * throw.
 */
package app.video.folders

import vqp.cod.live.video.model.MediaWrapper

class ModifiedDateComparator<T> : Comparator<T> {
  override fun compare(
    first: T,
    second: T
  ): Int {
      return compareValues(
          (second as MediaWrapper).lastModified, (first as MediaWrapper).lastModified)
  }
}
