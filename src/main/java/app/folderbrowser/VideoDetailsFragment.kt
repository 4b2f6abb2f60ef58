/*
 * Shows the videos of one folder whose path and title come from the arguments set by newInstance.
 * onCreate reads the path, gets the view model and builds the adapter, so it must run before
 * onViewCreated, which uses both lateinit fields. onViewCreated attaches the adapter to the list
 * and observes the view model's videos; each list it receives replaces the adapter's data and
 * recomputes the new-videos section. The sort menu saves choices to the shared LibraryPrefs and
 * reloads the view model, and refresh events from BaseFragment reload it the same way.
 */
package app.folderbrowser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.constants.ViewIds
import app.thumbs.ThumbnailLoader
import app.video.folders.ModifiedDateComparator
import app.video.folders.VideoDetailsAdapter
import app.video.viewmodel.VideoDetailsLoad
import app.video.viewmodel.VideoDetailsViewModel
import app.settings.LibraryPrefs
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.launch
import vqp.cod.live.R
import vqp.cod.live.video.model.MediaWrapper

/**
 * Lists the videos of one folder, with the recently modified ones shown apart.
 */
class VideoDetailsFragment : BaseFragment() {

  /**
   * Set in onCreate and passed to every load and reload; null if the argument is missing.
   */
  private var mediaPath: String? = null
  private lateinit var viewModel: VideoDetailsViewModel
  private lateinit var mAdapter:VideoDetailsAdapter

  /**
   * Created on first lookup and emptied when the view is destroyed, so views of an old layout are
   * never handed back after the view is recreated.
   */
  private var viewCache: HashMap<Int, View>? = null



  override fun onSaveInstanceState(outState: Bundle) {
    // onViewCreated reads this flag to reopen the action mode after the fragment is recreated.
    outState.putBoolean("actnmd", mAdapter.actionMode!=null)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val title = requireArguments().getString(MEDIA_TITLE_KEY)
    val lm = LinearLayoutManager(context)
    val mRecyclerView = findCachedView(ViewIds.list) as FastScrollRecyclerView
    mRecyclerView.adapter = mAdapter
    mRecyclerView.layoutManager = lm
    mRecyclerView.setHasFixedSize(true)
    // Example: with 8 videos, 3 of them modified after newThreshold, the section shows those 3 in
    // ModifiedDateComparator order; with 5 or fewer videos it stays hidden whatever their dates.
    val observer = Observer<ArrayList<MediaWrapper>> { videos ->
      var sz = videos.size
      mAdapter.videos = videos

      mAdapter.title = title!!
      // The new-videos section shows only for more than five videos.
      if (sz > 5) {
        var recentVideos = ArrayList<MediaWrapper>()
        for (mw in videos) {
          if (mw.lastModified>mAdapter.newThreshold) {
            recentVideos.add(mw)
          }
        }
        val srt = recentVideos.sortedWith(ModifiedDateComparator())
        // Keeps at most ten recent videos, or all of them if there are fewer.
        val sub = srt.take(10)
        mAdapter.newVideos = sub
        mAdapter.showNewItems = sub.size>0
      } else mAdapter.showNewItems = false
      mAdapter.notifyDataSetChanged()
    }
    // Tied to the view's lifecycle, so the observer is dropped with the view and added again for
    // the next one.
    viewModel.videos.observe(viewLifecycleOwner,observer)

    savedInstanceState?.let {
      if (savedInstanceState.getBoolean("actnmd", false)) {
        // Stored on the adapter so that isActionModeActive and onSaveInstanceState see the
        // restored mode.
        mAdapter.actionMode = mAdapter.activity.startSupportActionMode(mAdapter.actionCallback)
      }
    }
    val ctx = requireContext()
    // If the view model already holds a list, no load starts; LiveData hands that list to the new
    // observer instead.
    if (viewModel.videos.value == null) {
      viewModel.viewModelScope.launch { VideoDetailsLoad(viewModel, ctx, mediaPath).load() }
    }
  }

  // Looks a view up in the fragment's view and caches it by id
  private fun findCachedView(id: Int): View? {
    if (viewCache == null) viewCache = HashMap()
    var v = viewCache!![id]
    // A null result from findViewById is cached but counts as a miss, so the next call searches
    // again.
    if (v == null) {
      // Returns null when the fragment has no view yet or no longer has one.
      val root = view ?: return null
      val found = root.findViewById<View>(id)
      viewCache!![id] = found
      v = found
    }
    return v
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)
    mediaPath = requireArguments().getString(MEDIA_PATH_KEY)
    // Scoped to this fragment, so the loaded list survives a configuration change.
    viewModel = ViewModelProviders.of(this).get(VideoDetailsViewModel::class.java)
    val activity = this.activity as AppCompatActivity
    val pageIds = viewModel.pageIds
    mAdapter = VideoDetailsAdapter(activity, pageIds)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_video_details, menu)

  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.frag_details, container, false)
  }



  override fun onDestroyView() {
    // Stops pending thumbnail work before the list's views go away; getInstance may return null.
    val thumb = ThumbnailLoader.getInstance()
     thumb?.cancelAll()
    super.onDestroyView()
    viewCache?.clear()
  }

  override fun isActionModeActive(): Boolean {
    return mAdapter.actionMode!=null
  }

  override fun clearViewCache() {

    viewCache?.clear()
  }

  /**
   * Reached when a refresh event arrives on the EventBus.
   */
  override fun onMessageRefresh() {
    val ctx = requireContext()
    viewModel.reload(ctx, mediaPath)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    when (val itemId = item.itemId) {
      R.id.action_asc->{
        val ctx = requireContext()
          // Creates the shared preferences object on first use; every menu path below does the
          // same.
          if (LibraryPrefs.instance==null) LibraryPrefs.instance = LibraryPrefs(ctx)
          val prefs = LibraryPrefs.instance!!
          // Toggles the flag kept under 5, the same key used by isFolderSortAscending, saveSortMenu and
          // getSortMenuId here. The reload then applies it.
          prefs.toggleFolderSortAscending(context, 5)

          viewModel.reload(requireContext(), mediaPath)
          return true
      }
      R.id.action_title, R.id.action_date, R.id.action_size, R.id.action_location->{
        val ctx = requireContext()
        if (LibraryPrefs.instance==null) LibraryPrefs.instance = LibraryPrefs(ctx)
        val prefs = LibraryPrefs.instance!!
        // Each sort item saves its own id, which getSortMenuId(5) returns later so
        // onPrepareOptionsMenu can check it.
        when (itemId) {
          R.id.action_title->  prefs.saveSortMenu(106, 5,
            itemId)
          R.id.action_date-> prefs.saveSortMenu(108, 5,
            itemId)
          R.id.action_size->  prefs.saveSortMenu(110, 5,
            itemId)
          R.id.action_location-> prefs.saveSortMenu(112, 5,
            itemId)
        }
        viewModel.reload(requireContext(), mediaPath)
        return true
      }
    }
    return false
  }

  override fun onPrepareOptionsMenu(menu: Menu) {

    // If the saved id is not in this menu, findItem returns null and the resulting exception is
    // caught, leaving the checks unchanged.
    try {
      val item = menu.findItem(R.id.action_asc)
      val ctx = requireContext()
      if (LibraryPrefs.instance==null) LibraryPrefs.instance = LibraryPrefs(ctx)
      val prefs = LibraryPrefs.instance!!
      item.isChecked = prefs.isFolderSortAscending(5)
      menu.findItem(prefs.getSortMenuId(5)).isChecked = true
    } catch (e:Exception) {
      e.printStackTrace()
    }
  }

  companion object {


    val TAG: String = VideoDetailsFragment::class.java.name
    // Argument key for the path of the folder whose videos are listed.
    val MEDIA_PATH_KEY = TAG + ".media_path"
    // Argument key for the title of the folder whose videos are listed.
    val MEDIA_TITLE_KEY = TAG + ".media_title"

    /**
     * Supplies both argument keys read in onCreate and onViewCreated.
     */
    fun newInstance(path: String, title: String) : VideoDetailsFragment {

      val args = Bundle(2)
      args.putString(MEDIA_PATH_KEY, path)
      args.putString(MEDIA_TITLE_KEY, title)
      val fragment = VideoDetailsFragment ()
      fragment.arguments = args
      return fragment

    }

  }


}
