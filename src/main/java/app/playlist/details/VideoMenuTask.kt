/*
 * Wraps the clicked media wrapper's path in a list and has VideoOptionsAction run with it on the
 * main thread.
 */
package app.playlist.details

class VideoMenuTask internal constructor(val owner: MediaMenuClickListener) : () -> Unit {
    override fun invoke() {
        // One-element path list taken from the clicked media wrapper.
        var paths: ArrayList<String> = arrayListOf(owner.wrapper.path)
        app.util.Helpers.runOnMainThread(VideoOptionsAction(this, paths));
    }

}
