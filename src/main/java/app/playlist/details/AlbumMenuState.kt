package app.playlist.details

class AlbumMenuState internal constructor(val owner: MediaMenuClickListener) : () -> Unit {
    override fun invoke() {
        // One-element path list taken from the clicked media wrapper.
        var paths: ArrayList<String> = arrayListOf(owner.wrapper.path)
        app.util.Helpers.runOnMainThread(OptionsSheetFunction(this, paths));
    }

}
