package app.lock

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import android.os.Environment

/**
 * Renames files on removable storage, where plain file access can't write, through the document
 * tree the user granted (its URI is kept under "permission").
 */
class Fpu(context: Context) {

    private val context: Context = context.applicationContext ?: context

    val prefs: SharedPreferences = this.context.getSharedPreferences("fpu", Context.MODE_PRIVATE)

    /** Renames the file at [path] to [newName]: 6 when done, 4 when it failed (no grant, or refused). */
    fun protect(path: String, newName: String): Int {
        val tree = prefs.getString("permission", null)?.let { Uri.parse(it) } ?: return 4
        return try {
            // the tree's volume ("primary" or the card's id) and the folder it is mounted at
            val volume = DocumentsContract.getTreeDocumentId(tree).substringBefore(':')
            val root = if (volume == "primary") Environment.getExternalStorageDirectory().path else "/storage/$volume"
            if (!path.startsWith("$root/")) return 4
            val docId = volume + ":" + path.substring(root.length + 1)
            val document = DocumentsContract.buildDocumentUriUsingTree(tree, docId)
            if (DocumentsContract.renameDocument(context.contentResolver, document, newName) != null) 6 else 4
        } catch (e: Exception) {
            e.printStackTrace()
            4
        }
    }
}
