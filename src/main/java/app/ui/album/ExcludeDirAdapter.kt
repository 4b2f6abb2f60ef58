/*
 * Lists excluded folders in a RecyclerView: each row shows the folder path without its leading
 * slash and wires its delete button to a DeleteClickListener for that entry. The item list is a
 * public, replaceable property, and a null list shows no rows.
 */
package app.ui.album

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.data.table.FolderEntry
import vqp.cod.live.R

class ExcludeDirAdapter : RecyclerView.Adapter<ExcludeDirAdapter.ExcludeDirHolder> {
    var items: List<FolderEntry>? = null

    @JvmOverloads
    constructor(items: List<FolderEntry>?) {
        this.items = items
    }

    inner class ExcludeDirHolder(view: View) : RecyclerView.ViewHolder(view)



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExcludeDirHolder {
        return ExcludeDirHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.rw_exclude_dir, parent, false))
    }

    override fun getItemCount(): Int {
        return items?.size ?:0
    }

    override fun onBindViewHolder(holder: ExcludeDirHolder, position: Int) {
        // Assumes items is non-null; getItemCount reports 0 rows when it is null.
        val item = items!![position]
        val view = holder.itemView
        val title: TextView = view.findViewById(ViewIds.txt_title)
        title.text = item.folderPath
        var folderPath = item.folderPath
        // The title is cleared first so a null path shows an empty title rather than the previous
        // text.
        title.text = ""
        if (folderPath != null) {
            // Example: "/storage/Music" is shown as "storage/Music", and only one leading slash is
            // removed.
            if (folderPath!!.startsWith("/")) folderPath = folderPath!!.substring(1)
            title.text = folderPath
        }
        view.findViewById<ImageButton>(ViewIds.img_delete)
            .setOnClickListener(DeleteClickListener(view,item))
    }

}
