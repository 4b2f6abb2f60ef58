/*
 * Recursive file walker; folders themselves are never added, and a folder that cannot be listed
 * adds nothing.
 */
package app.files

import java.io.File

object FileTree {
    /** Adds the path of every file under [dir], subfolders included, to [out]. */
    @JvmStatic
    fun collectFilePaths(out: MutableList<String>, dir: File) {
        for (file in dir.listFiles() ?: return) {
            if (file.isDirectory) collectFilePaths(out, file) else out.add(file.absolutePath)
        }
    }
}
