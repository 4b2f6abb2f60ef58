package app.playlist.details

class VideoMenuTask internal constructor(val owner: MediaMenuClickListener) : () -> Unit {
    override fun invoke() {
        // One-element path list taken from the clicked media wrapper.
        var paths: ArrayList<String> = arrayListOf(owner.wrapper.path)
        n0.g.a.a.a.M2(VideoOptionsAction(this, paths));
    }

}
