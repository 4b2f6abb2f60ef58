/*
 * Mutable holder whose three lists start empty and are filled or replaced by the scan.
 */
package app.filebrowser.model

/**
 * What FileScanner.scanDirectory finds: storage roots, folders and media files, each sorted.
 */
class FileListing {
    var folders = ArrayList<FileItem>()
    var mediaFiles = ArrayList<FileItem>()
    var rootFolders = ArrayList<FileItem>()
}
