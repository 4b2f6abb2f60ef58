/*
 * Builds a bottom sheet whose only view is a RecyclerView created in code and fed by
 * MusicTrimmedFragViewModel. onCreateView wires the adapter, observes the view model's files for
 * the view's lifetime, and then starts load. Each posted list replaces the adapter's files and
 * redraws every row.
 */
package app.audio.cutter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet listing the trimmed audio files, newest first. A row previews its file; its menu
 * runs the song actions on it.
 */
class MusicTrimmedFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val adapter = AudioFileAdapter(this)
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        // Scoped to this fragment, so the view model outlives a view recreation, but load runs
        // again on each onCreateView.
        val viewModel = ViewModelProvider(this).get(MusicTrimmedFragViewModel::class.java)
        viewModel.files.observe(viewLifecycleOwner, Observer { files ->
            adapter.files = files
            adapter.notifyDataSetChanged()
        })
        viewModel.load()
        return list
    }
}
