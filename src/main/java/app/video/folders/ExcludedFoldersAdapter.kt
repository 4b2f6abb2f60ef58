/*
 * Shows a list of excluded folder paths, one row per entry, each with a delete button. The row
 * count falls back to zero when the list is null. Each row shows the stored path without its
 * leading slash and gets a DeleteOnClickListener built from that row's view and folder.
 */
package app.video.folders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.db.table.TableFolder
import app.constants.ViewIds
import vqp.cod.live.R

class ExcludedFoldersAdapter(list: List<TableFolder?>?) : RecyclerView.Adapter<ExcludedFoldersAdapter.ExcludedViewHolder>() {

    /**
     * Can be null. getItemCount then reports zero rows, so onBindViewHolder is not called and its
     * non-null assertion is not reached.
     */
    var folders: List<TableFolder?>? = list

    override fun getItemCount(): Int {
        return folders?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExcludedViewHolder {

        return ExcludedViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.rw_exclude_dir, parent, false))
    }

    override fun onBindViewHolder(holder: ExcludedViewHolder, position: Int) {
        val folder = folders!![position]
        val view = holder.itemView
        view.findViewById<AppCompatTextView>(ViewIds.txt_title).text = folder?.folderpath
        val name = if (folder != null) folder.folderpath else null

        // Clears the title first so a recycled row shows nothing when the path is null. For
        // example, "/sdcard/Movies" is shown as "sdcard/Movies".
        view.findViewById<AppCompatTextView>(ViewIds.txt_title).text = ""
        if (name != null)
            if (name.startsWith("/"))
                view.findViewById<AppCompatTextView>(ViewIds.txt_title).text = name.substring(1)
            else
                view.findViewById<AppCompatTextView>(ViewIds.txt_title).text = name


        view.findViewById<ImageButton>(ViewIds.img_delete).setOnClickListener(DeleteOnClickListener(view, folder))
    }


    inner class ExcludedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
