package app.filebrowser

import android.media.MediaScannerConnection
import android.net.Uri

/**
 * Stateless no-op callback that any number of scan requests can share.
 */
object MediaScanListener : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) {
        // Nothing to do once the scan has finished.
    }
}
