/*
 * Searches the device's videos from inside a SearchActivity and shows the matches in a fast-scroll
 * list. On creation the fragment loads every video into the view model in the background, but only
 * if none are cached yet. Each query from the activity runs a search in the view model. When
 * loading finishes, the last query is searched again, so text typed during loading still gives
 * results. Results arrive through LiveData and replace the adapter's list.
 */
package app.folderbrowser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.audio.fragment.BaseFragment
import app.constants.ViewIds
import app.playlist.details.VideoListAdapter
import app.thumbs.ThumbnailLoader
import app.video.viewmodel.LoadAllVideos
import app.video.viewmodel.SearchVideoViewModel
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R
import vqp.cod.live.audio.activity.SearchActivity

class VideoSearchFragment : BaseFragment(), SearchActivity.SearchQueryListener {
    private lateinit var viewModel: SearchVideoViewModel
    private lateinit var mAdapter: VideoListAdapter
    private var query: String? = null

    companion object {
        /**
         * A nullable val set to null and never reassigned.
         */
        val EMPTY_INSTANCE : VideoSearchFragment? = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager = LinearLayoutManager(context)
        val list = requireView().findViewById<FastScrollRecyclerView>(ViewIds.list)
        list.adapter = mAdapter
        list.layoutManager = linearLayoutManager
        list.setHasFixedSize(true)
    }

    override fun clearViews() {}

    override fun onAttach(context: Context) {
        // The host must be a SearchActivity or the cast throws. Registering here makes this
        // fragment receive every query change.
        super.onAttach(context)
        (context as SearchActivity).queryListener = this
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(message: String?) {
        // Every message goes to the base class first.
        super.onMessageEvent(message)
        when (message) {
            "filedel" -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(SearchVideoViewModel::class.java)
        // Repeats the stored query once all videos are loaded, so a query that came in before
        // loading finished is searched against the full set.
        viewModel.allVideoLoaded.observe(this, { aBoolean ->
            if (aBoolean) {
                if (query != null && query!!.isNotEmpty()) {
                    viewModel.search(query!!)
                }
            }
        })
        // These observers are registered before mAdapter is assigned below. LiveData delivers only
        // once the owner is started, so the adapter exists by the time the first delivery arrives.
        viewModel.searchResults.observe(this, { list ->
            mAdapter.videos = list
            mAdapter.notifyDataSetChanged()
        })


        mAdapter = VideoListAdapter(requireContext(), viewModel.selectedIds, viewModel.detailsById)
        val context = requireContext()
        // The view model outlives re-creation of the fragment, so the full load runs only while no
        // videos are held yet.
        if(viewModel.allVideos.isEmpty()) {
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                LoadAllVideos(viewModel, context).load()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_details, container, false)
    }

    override fun onQueryChanged(newText: String?) {
        // newText must be non-null, or this line throws.
        app.util.Helpers.debug(this@VideoSearchFragment, newText!!)
        query = newText
        // Unlike the load callback, this passes empty text to search too.
        viewModel.search(newText)
    }

    override fun onDestroyView() {
        // Stops pending thumbnail loads once the list's views are gone.
        ThumbnailLoader.getInstance()?.cancelAll()
        super.onDestroyView()
    }
}
