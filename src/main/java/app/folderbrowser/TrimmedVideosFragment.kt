/*
 * Shows the videos found in the app's video directory in a list, newest first. The fragment builds
 * its adapter from the view model's details. It then watches the view model's media list and
 * pushes each sorted update into that adapter. The first load starts only when the list has no
 * value yet. After that, any String posted on the default EventBus starts a full reload through
 * the same view model. The fragment stays registered with the EventBus from attach to detach.
 */
package app.folderbrowser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.filebrowser.FileUtils
import app.folder.base.BaseFragment
import app.playlist.details.VideoAdapter
import app.thumbs.ThumbnailLoader
import app.video.viewmodel.TrimmedLoadCoroutine
import app.video.viewmodel.TrimmedReloadCoroutine
import app.video.viewmodel.VideoTrimmedViewModel
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

class TrimmedVideosFragment : BaseFragment(true) {

    private lateinit var viewModel: VideoTrimmedViewModel
    private lateinit var mAdapter: VideoAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered here and unregistered in onDetach, so reload events reach this fragment for
        // its whole attached lifetime, even while it has no view.
        EventBus.getDefault().register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        viewModel = ViewModelProviders.of(this).get(VideoTrimmedViewModel::class.java)
        // The adapter is created once per fragment instance, so it survives view re-creation and
        // is simply reattached in onViewCreated.
        mAdapter = VideoAdapter(activity as AppCompatActivity, viewModel.details)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_audio_cutter, container, false)
    }

    override fun clearViewCache() {}


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val linearLayoutManager = LinearLayoutManager(context)
        val recyclerView: RecyclerView = requireView().findViewById(ViewIds.recyclerview)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)

        // The observer is tied to viewLifecycleOwner, so it is dropped with the view and added
        // again on the next onViewCreated without piling up.
        viewModel.mediaList.observe(viewLifecycleOwner, { videoList ->
            try {
                // Newest first
                if (videoList.size > 1) {
                    // Sorts the emitted list in place, so the LiveData's own list object is
                    // reordered too. Lists of size 0 or 1 are skipped.
                    Collections.sort(videoList, LastModifiedComparator())
                }
                mAdapter.videos = videoList
                mAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })

        val context = requireContext()
        val videoPath: String = FileUtils.videoDirectory
        // The view model outlives the view, so a re-created view that already has a list reuses it
        // instead of loading again.
        if (viewModel.mediaList.value == null) {
            viewModel.viewModelScope.launch {
                TrimmedLoadCoroutine(viewModel, context, videoPath)()
            }
        }
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }


    override fun onDestroyView() {
        // Stops pending thumbnail loads once the list's views are gone.
        ThumbnailLoader.getInstance()?.cancelAll()
        super.onDestroyView()
    }

    /**
     * The message text is ignored: any String posted to the default EventBus triggers a reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: String?) {
        val context = requireContext()
        val videoPath: String = FileUtils.videoDirectory
        // The reload runs on Dispatchers.IO, while the first load uses viewModelScope's default
        // dispatcher.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            TrimmedReloadCoroutine(viewModel, context, videoPath)()
        }
    }
}
