/*
 * Shows the excluded directories stored in the app database in a vertical list, with a title that
 * reads "no files" when the list is empty and a heading otherwise. onCreate makes the adapter and
 * subscribes it to the database query for the fragment's whole lifetime. onViewCreated then
 * attaches that same adapter to the list and sets the title from the rows it already holds.
 * titleView is shared by both paths and stays null until a view exists, so an early dispatch only
 * fills the adapter.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.ui.album.ExcludeDirAdapter
import app.folder.base.BaseFragment
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase

class ExcludedFoldersFragment : BaseFragment() {

    var titleView: TextView?=null

    /**
     * Assigned in onCreate, which runs before onViewCreated reads it.
     */
    lateinit var adapter: ExcludeDirAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.dia_exclude_dir, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleView = view.findViewById(R.id.txt_title)
        // A view made again for the same fragment gets no new dispatch, so its title follows the
        // rows already held.
        titleView?.setText(if (adapter.items.isNullOrEmpty()) R.string.no_files else R.string.hiden_folders)

        requireView().findViewById<RecyclerView>(ViewIds.rv).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            adapter = this@ExcludedFoldersFragment.adapter
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts with null items, so a view created before the first dispatch shows the "no files"
        // title.
        adapter = ExcludeDirAdapter(null)
        // Observes with the fragment rather than its view lifecycle, so a single observation lives
        // across view re-creation and keeps feeding the same adapter.
        AppDatabase.getInstance(context).excludedDirDao().getAll().observe(this, Observer { list ->
            adapter.items = list
            // The whole list is replaced on each dispatch, so every row is redrawn.
            adapter.notifyDataSetChanged()
            if(list.isNullOrEmpty()) {
                titleView?.setText(getString(R.string.no_files))
            } else {
                titleView?.setText(getString(R.string.hiden_folders))
            }
        })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
