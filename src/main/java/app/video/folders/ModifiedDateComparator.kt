package app.video.folders

import vqp.cod.live.video.model.MediaWrapper

class ModifiedDateComparator<T> : Comparator<T> {
  override fun compare(
    arg0: T,
    arg1: T
  ): Int {
      // The arguments are swapped so the newest lastModified sorts first. Any T that is not a
      // MediaWrapper throws ClassCastException.
      return compareValues(
          (arg1 as MediaWrapper).lastModified, (arg0 as MediaWrapper).lastModified)
  }
}
