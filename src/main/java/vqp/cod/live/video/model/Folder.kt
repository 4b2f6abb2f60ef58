/*
 * Mutable tally for one folder path: a count, a _new flag, newVidDate and a running folSize, all
 * changed in place.
 */
package vqp.cod.live.video.model

import java.io.File

class Folder(
        val path: String, var count: Int, var _new: Boolean,
        var newVidDate: Long,
        var folSize: Long
) {

    fun incrementCount() {
        count++
    }

    fun addSize(mSize: Long) {
        folSize = folSize + mSize
    }

    fun getName(): String {
        var folder_name = ""
        try {
            val file = File(path)
            val fld_name = file.name
            // Every dot is stripped from the last path segment, so /sdcard/My.Videos gives
            // MyVideos. On any exception the initial value is returned.
            folder_name = fld_name.replace(".", "")

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return folder_name
    }

}
