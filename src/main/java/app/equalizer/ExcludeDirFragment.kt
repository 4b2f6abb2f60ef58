/*
 * Shows the excluded folders from the app database in a vertical RecyclerView. The adapter is
 * built and the LiveData observer registered in onCreate, which runs before onCreateView and
 * onViewCreated. The view therefore only attaches an adapter that already exists. Each list change
 * replaces the adapter's folders, redraws the whole list and switches the title between the empty
 * and non-empty texts.
 */
package app.equalizer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.folder.base.BaseFragment
import app.video.folders.ExcludedFoldersAdapter
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase

class ExcludeDirFragment : BaseFragment() {
    lateinit var adapter:ExcludedFoldersAdapter

    var titleView:TextView?=null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleView = view.findViewById(R.id.txt_title)
        view.findViewById<RecyclerView>(ViewIds.rv).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        }
        view.findViewById<RecyclerView>(ViewIds.rv).apply {
            adapter = this@ExcludeDirFragment.adapter
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ExcludedFoldersAdapter(null)
        val db = AppDatabase.getInstance(context).videoExcludeDao()
        // Observed with the fragment's lifecycle, so updates can arrive before titleView exists,
        // and the ?. call then leaves the title unset.
        db.loadExcludeList().observe(this, Observer {
            adapter.folders = it
            adapter.notifyDataSetChanged()
            if(it.isNullOrEmpty()) titleView?.setText(getString(R.string.no_files))
            else titleView?.setText(getString(R.string.hiden_folders))
        })
    }



    /**
     * The layout must contain txt_title and ViewIds.rv for onViewCreated to find them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dia_exclude_dir, container, false)
    }

}
