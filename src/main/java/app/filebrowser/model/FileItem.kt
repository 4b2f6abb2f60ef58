/*
 * Immutable directory entry built from a File plus counts computed elsewhere; name, extension and
 * path read the File each time. Several members are aliases: songCount and videoCount both give
 * mediaCount, and path(), fullPath() and path all give the absolute path.
 */
package app.filebrowser.model

import android.graphics.drawable.Drawable
import java.io.File
import java.util.Locale

/**
 * One entry of a directory listing: a folder with its subfolder and media counts, or a media file.
 * The natural order is by name, ignoring case.
 */
class FileItem(
    val file: File,
    val icon: Drawable,
    val isDirectory: Boolean,
    val isEmpty: Boolean,
    val folderCount: Int,
    val mediaCount: Int
) : Comparable<FileItem> {

    val name: String
        get() = file.name

    val extension: String
        get() = file.extension

    val path: String
        get() = file.absolutePath

    val isFolder: Boolean
        get() = isDirectory

    val songCount: Int
        get() = mediaCount

    val videoCount: Int
        get() = mediaCount

    fun path(): String = path

    fun fullPath(): String = path

    /**
     * Lower-casing with the default locale makes "apple" sort before "Banana".
     */
    override fun compareTo(other: FileItem): Int =
        name.lowercase(Locale.getDefault()).compareTo(other.name.lowercase(Locale.getDefault()))
}
