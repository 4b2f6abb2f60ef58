/*
 * Lists one directory for a media browser and splits its entries into the external-storage root,
 * other folders and media files matching the filter, then sorts them. scanDirectory reads
 * currentDirectory, skips .nomedia and hidden entries, and for each folder counts its visible
 * subfolders and matching media one level down. Filter codes 110, 111 and 112 select the audio,
 * video or image extension sets; any other code admits no media file. The sort code is read from
 * the shared LibraryPrefs instance, created here if absent, and the three lists are returned in a
 * FileListing.
 */
package app.filebrowser

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Environment
import app.constants.FileTypes
import app.files.FileActions
import app.filebrowser.model.FileItem
import app.filebrowser.model.FileListing
import app.settings.LibraryPrefs
import java.io.File
import java.util.Collections
import java.util.Locale
import vqp.cod.live.R

class FileScanner(var currentDirectory: File, private val context: Context, private val filterType: Int) {
    /**
     * Entries of the last scan, or null when listFiles failed because currentDirectory is not a
     * readable directory.
     */
    private var files: Array<File>? = null

    /**
     * Per-entry scratch state: reset for each listed entry and left describing the last one after
     * a scan.
     */
    var isEmpty = true
    private var mediaCount = 0
    private var folderCount = 0
    var hasNoMediaFile = false

    /**
     * A folder whose absolute path equals this goes to rootFolders instead of folders.
     */
    private val rootPath: String = Environment.getExternalStorageDirectory().absolutePath
    private val rootFolderIcon: Drawable = context.resources.getDrawable(R.drawable.folder_black_24dp)
    private val folderIcon: Drawable = context.resources.getDrawable(R.drawable.folder_black_24dp)
    private val fileIcon: Drawable = context.resources.getDrawable(R.drawable.music_defaut_big)
    /**
     * When non-null and non-empty, only non-root folders whose absolute path is in this list are
     * kept; media files ignore it.
     */
    var allowedPaths: ArrayList<String>? = null
    /**
     * Entry count from the last listFiles call, hidden and .nomedia entries included; it also
     * sizes the next scan's lists.
     */
    var fileCount = 0
        private set

    fun scanDirectory(): FileListing {

        // Capacity hints come from the previous scan and are zero on the first.
        val folders = ArrayList<FileItem>(fileCount)
        val mediaFiles = ArrayList<FileItem>(fileCount)
        val rootFolders = ArrayList<FileItem>(3)

        fileCount = 0
        files = currentDirectory.listFiles()
        files?.let {
            fileCount = it.size
        }
        if (files != null) {
            for (file in files!!) {
                hasNoMediaFile = false
                isEmpty = true
                folderCount = 0
                mediaCount = 0

                // The .nomedia test ignores case, so ".NOMEDIA" is flagged and skipped too.
                if (file.name.endsWith(".nomedia", true)) {
                    hasNoMediaFile = true
                }
                if (!file.name.endsWith(".nomedia", true)) {

                    if (!file.isHidden) {
                        if (file.isDirectory) {

                            if (file.isDirectory) {
                                // Counting goes one level deep; a subfolder counts as one whatever
                                // it holds, and an unreadable folder keeps zero counts.
                                val subFiles = file.listFiles()

                                if (subFiles != null) {
                                    for (subFile in subFiles) {
                                        if (!subFile.name.endsWith(".nomedia", true)) {

                                            if (!subFile.isHidden) {
                                                if (subFile.isDirectory) {
                                                    folderCount++
                                                    isEmpty = false
                                                } else {
                                                    var allowed = false

                                                    val ext = FileActions.getFileExtension(subFile.name)
                                                    if (ext != null && ext.isNotEmpty()) {
                                                        allowed =
                                                            when (filterType) {
                                                                // An extension "MP3" is lowercased in the default
                                                                // locale and looked up as ".mp3", so the sets must
                                                                // hold dotted lowercase entries.
                                                                110 -> FileTypes.audio.contains(".${ext.lowercase(Locale.getDefault())}")
                                                                111 -> FileTypes.video.contains(".${ext.lowercase(Locale.getDefault())}")

                                                                112 -> FileTypes.image.contains(".${ext.lowercase(Locale.getDefault())}")
                                                                else -> false
                                                            }
                                                    }
                                                    if (allowed) {
                                                        mediaCount += 1
                                                        isEmpty = false
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The root folder is kept regardless of allowedPaths.
                            if (file.absolutePath == rootPath) {
                                rootFolders.add(FileItem(file, rootFolderIcon, true, false
                                        , folderCount, mediaCount))
                            } else {
                                if (allowedPaths != null && allowedPaths!!.size > 0 && !allowedPaths!!.contains(file.absolutePath)) {
                                    continue
                                }
                                // isEmpty stays true when no visible subfolder or matching file
                                // was found, e.g. a folder holding only a .nomedia file.
                                folders.add(FileItem(file, folderIcon, true, isEmpty, folderCount, mediaCount))
                            }
                        } else {
                            var allowed = false

                            val ext = FileActions.getFileExtension(file.name)

                            if (ext != null && ext.isNotEmpty()) {
                                allowed =
                                        when (filterType) {
                                            110 -> FileTypes.audio.contains(".${ext.lowercase(Locale.getDefault())}")
                                            111 -> FileTypes.video.contains(".${ext.lowercase(Locale.getDefault())}")
                                            112 -> FileTypes.image.contains(".${ext.lowercase(Locale.getDefault())}")
                                            else -> false
                                        }
                            }
                            if (allowed) {
                                // For a plain file the counts were reset and never raised, so both
                                // are 0.
                                mediaFiles.add(FileItem(file, fileIcon, false, false, folderCount, mediaCount))
                            }
                        }
                    }
                }
            }
        } else {// files not found , possibly its root then
            // With no listing, only the storage root is offered, tagged with the counts the fields
            // still hold.
            val file = File(rootPath)
            rootFolders.add(FileItem(file, rootFolderIcon, true, false, folderCount, mediaCount))
        }

        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(context)
        }

        val sortOrder = LibraryPrefs.instance!!.resolveSortOrder(context, 6)

        if (rootFolders.size > 1) {
            Collections.sort(rootFolders)
        }

        // Folders have no extension, so the extension orders fall back to the name
        val folderComparator: SortComparator? = when (sortOrder) {
            100 -> NameComparator(true)
            101 -> NameComparator(false)
            102 -> DateComparator(true)
            103 -> DateComparator(false)
            1006 -> SizeComparator(true)
            1007 -> SizeComparator(false)
            1008 -> NameComparator(true)
            1009 -> NameComparator(false)
            else -> null
        }

        // A null comparator, from an unknown sort code, makes Collections.sort fall back to
        // FileItem's natural ordering.
        Collections.sort(folders, folderComparator)

        // Same mapping as for folders except 1008 and 1009, which order media files by extension.
        val fileComparator: SortComparator? = when (sortOrder) {
            100 -> NameComparator(true)
            101 -> NameComparator(false)
            102 -> DateComparator(true)
            103 -> DateComparator(false)
            1006 -> SizeComparator(true)
            1007 -> SizeComparator(false)
            1008 -> ExtensionComparator(true)
            1009 -> ExtensionComparator(false)
            else -> null
        }

        Collections.sort(mediaFiles, fileComparator)

        val result = FileListing()
        result.folders = folders
        result.mediaFiles = mediaFiles
        result.rootFolders = rootFolders

        return result
    }
}
