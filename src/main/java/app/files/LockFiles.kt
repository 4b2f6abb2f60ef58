/*
 * Both methods hand paths to MediaScannerConnection.scanFile with no MIME types and no callback,
 * so the scan runs on its own and its result is not awaited. addAll drops null paths first.
 */
package app.files

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File

/**
 * Tells the media scanner about files that locking moved away or unlocking brought back, so the
 * libraries drop or show them.
 */
object LockFiles {
    @JvmStatic
    fun addAll(context: Context, paths: List<String?>) {
        MediaScannerConnection.scanFile(context, paths.filterNotNull().toTypedArray(), null, null)
    }

    @JvmStatic
    fun add(context: Context, file: File) {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}
