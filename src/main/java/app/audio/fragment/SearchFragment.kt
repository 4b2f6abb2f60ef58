/*
 * Shows music search results for queries typed in SearchActivity in a fast-scroll list. onAttach
 * makes the fragment the activity's query listener. Each onQueryChanged launches a SearchMusicTask
 * on the IO dispatcher in the view model's scope. Results come back through the view model's
 * searchResults LiveData, whose observer replaces the adapter's items. The adapter is created in
 * onCreate and attached to the list in onViewCreated.
 */
package app.audio.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.constants.ViewIds
import app.ui.album.MediaListAdapter
import app.tags.MusicViewModel
import app.tags.SearchMusicTask
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R
import vqp.cod.live.audio.activity.SearchActivity

class SearchFragment : BaseFragment(), SearchActivity.SearchQueryListener {

    private var query: String? = null
    private lateinit var searchMusicAdapter: MediaListAdapter
    private lateinit var musicViewModel: MusicViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(context)
        val rv = requireView().findViewById<FastScrollRecyclerView>(ViewIds.list)
        rv.adapter = searchMusicAdapter
        rv.layoutManager = layoutManager


        rv.setHasFixedSize(true)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as SearchActivity).queryListener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_details, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        musicViewModel = ViewModelProviders.of(this).get(MusicViewModel::class.java)

        // Each emission replaces the whole item list and must not be null. The observer is tied to
        // the fragment's lifecycle.
        musicViewModel.searchResults.observe(this /* lifecycle owner */, Observer { it ->
            searchMusicAdapter.items = it!!
            searchMusicAdapter.notifyDataSetChanged()
        })


        // Creating the adapter after observe is still in time, because LiveData delivers only once
        // the fragment is started.
        searchMusicAdapter = MediaListAdapter(requireContext())

    }


    override fun onQueryChanged(newText: String?) {
        try {

            query = newText

            // The context and query are captured on the calling thread; requireContext would throw
            // if the fragment were detached.
            val context = requireContext()
            val text = query
            // Each query starts its own task in the view model scope, off the main thread, and
            // that scope outlives the fragment's view.
            musicViewModel.viewModelScope.launch(Dispatchers.IO) {
                SearchMusicTask(musicViewModel, context, text).invoke()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        val DEFAULT: SearchFragment? = null
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    /**
     * EventBus delivers on the main thread, and the base class handles the message first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(message: String?) {

        super.onMessageEvent(message);

        when (message) {
            "filedel" -> {

            }
        }
    }
}
