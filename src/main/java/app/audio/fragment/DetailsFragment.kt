/*
 * Shows the songs of one media item in a fast-scroll list, where the user can re-sort them or
 * select them in an action mode. newInstance packs the id, type and title into the arguments.
 * onCreate reads them and builds the view model and the adapter, and onViewCreated then connects
 * both to the list through the songs LiveData. The type number chooses the menu that is inflated
 * and the preference keys that the sort handlers write and read, so onCreateOptionsMenu,
 * onOptionsItemSelected and onPrepareOptionsMenu must agree on the same three values. Each sort
 * change, and each "filedel" event, reloads the songs through the view model, and the observer
 * then pushes the new list into the adapter.
 */
package app.audio.fragment

import android.os.Bundle
import android.provider.MediaStore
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
import app.audio.settings.MusicPlayerRemote
import app.audio.viewmodel.MusicDetailsLoadCoroutine
import app.audio.viewmodel.MusicDetailsViewModel
import app.constants.ViewIds
import app.playlist.details.DetailsAdapter
import app.settings.LibraryPrefs
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

class DetailsFragment : BaseFragment() {
    /**
     * Built in onCreate, so it exists before onViewCreated or onSaveInstanceState uses it. It
     * receives the view model's selectedPositions and the song that is playing when it is built.
     */
    private lateinit var adapter: DetailsAdapter
    private lateinit var viewModel: MusicDetailsViewModel
    private var mediaId: String? = null
    /**
     * Type code from the arguments. Only 100, 101 and 110 have a menu and sort keys here; any
     * other value inflates no menu and makes the sort handlers write no keys.
     */
    private var mediaType = 0
    override fun onSaveInstanceState(outState: Bundle) {
        // Only whether an action mode is open is saved, under "actnmd". onViewCreated reads this
        // flag back to reopen the mode.
        outState.putBoolean("actnmd", adapter.actionMode != null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mediaTitle = requireArguments().getString(MEDIA_TITLE_KEY)
        val linearLayoutManager = LinearLayoutManager(context)
        val recyclerView: FastScrollRecyclerView = requireView().findViewById(ViewIds.list)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(linearLayoutManager)
        recyclerView.setHasFixedSize(true)
        // Each emission replaces the whole song list and redraws every row. The title is read once
        // from the arguments and falls back to an empty string when absent.
        viewModel.songs.observe(viewLifecycleOwner, Observer { items ->
            adapter.songs = items
            adapter.title = mediaTitle ?: ""
            adapter.notifyDataSetChanged()
        })

        // restore the selection action mode after recreation
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            // The returned mode is stored on the adapter, so hasSelection and onSaveInstanceState
            // see it again.
            adapter.actionMode = adapter.activity.startSupportActionMode(adapter.actionCallback)
        }
        val ctx = requireContext()
        // load the songs only once; later changes come through the observer
        if (viewModel.songs.value == null) {
            // The load runs in the view model's scope, so it is tied to the view model rather than
            // the view. Its result reaches the list through the observer registered above.
            viewModel.viewModelScope.launch(
                block = MusicDetailsLoadCoroutine(viewModel, ctx, mediaId, mediaType)
            )
        }
    }

    override fun onQueryChanged() {
        // Handing the adapter the current song id lets it mark the playing song. A full redraw
        // also refreshes the row of the song that played before.
        adapter.newSongId = MusicPlayerRemote.nowPlaying.currentSongId
        adapter.notifyDataSetChanged()
    }

    override fun onMetaChanged() {
        // Does the same refresh as onQueryChanged.
        adapter.newSongId = MusicPlayerRemote.nowPlaying.currentSongId
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // we would like to modify menu.
        setHasOptionsMenu(true)
        // Arguments are read here, before any view exists. A fragment created without them gets a
        // null id and type 0.
        mediaId = requireArguments().getString(MEDIA_ID_KEY)
        mediaType = requireArguments().getInt(MEDIA_TYPE_KEY)
        // The view model is scoped to this fragment, so its loaded songs outlast a view
        // recreation; that is why onViewCreated checks songs.value before loading.
        viewModel = ViewModelProviders.of(this).get(
            MusicDetailsViewModel::class.java
        )
        // The cast throws if the host is not an AppCompatActivity. The adapter's activity is later
        // used to start the support action mode.
        val act = activity as AppCompatActivity
        adapter = DetailsAdapter(
            act,
            viewModel.selectedPositions,
            MusicPlayerRemote.nowPlaying.currentSongId
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        app.util.Helpers.debug(this, "albumType = $mediaType")
        // The type number picks the menu resource, for example 101 inflates menu_album_details.
        // Any other type inflates nothing.
        when (mediaType) {
            100 -> {
                inflater.inflate(R.menu.menu_artist_details, menu)
            }
            101 -> {
                inflater.inflate(R.menu.menu_album_details, menu)
            }
            110 -> {
                inflater.inflate(R.menu.menu_songs, menu)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(eventCategory: String?) {
        super.onMessageEvent(eventCategory)
        when (eventCategory) {
            "filedel" ->
                viewModel.loadSongs(requireContext(), mediaId, mediaType)
        }
    }

    override fun hasSelection(): Boolean {
        // True while the adapter holds an open selection action mode.
        return adapter.actionMode != null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_asc -> {
                val ctx = requireContext()
                // LibraryPrefs is a lazily created shared instance. Every handler here that reads
                // preferences repeats this null check, so whichever handler runs first creates it.
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(ctx)
                }
                val prefs = LibraryPrefs.instance!!
                // toggle the ascending flag of the current detail type
                when (mediaType) {
                    100 -> try {
                        prefs.prefs.edit().putBoolean("key_artist_detasc", !prefs.isDetailAscending(mediaType)).commit()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    101 -> try {
                        prefs.prefs.edit().putBoolean("key_album_detasc", !prefs.isDetailAscending(mediaType)).commit()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    110 -> try {
                        prefs.prefs.edit().putBoolean("key_year_detasc", !prefs.isDetailAscending(mediaType)).commit()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // commit has already written the flag synchronously when this reload starts.
                viewModel.loadSongs(requireContext(), mediaId, mediaType)
            }

            // action_sort is consumed with no change; only other item ids are stored as a sort
            // choice.
            R.id.action_sort -> return true
            else -> {
                // Every item other than action_asc and action_sort is taken as a sort choice. This
                // includes ids the inner when does not list, and those get the type's default
                // order.
                val ctx = requireContext()
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(ctx)
                }
                val prefs = LibraryPrefs.instance!!
                // store the chosen menu item and its sort order
                try {
                    // Two values are stored per type, and both go out in one commit: the item id,
                    // which onPrepareOptionsMenu checks, and a MediaStore column expression for
                    // the order.
                    val editor = prefs.prefs.edit()
                    when (mediaType) {
                        100 -> {
                            editor.putInt("key_artstitmid_det", item.itemId)
                            val sortField: String =
                                when (item.itemId) {
                                    R.id.action_date -> MediaStore.Audio.Media.DATE_ADDED
                                    // " COLLATE NOCASE " makes the title order ignore case. An
                                    // unlisted item for type 100 sorts by album and then by track,
                                    // giving "album COLLATE NOCASE , track".
                                    R.id.action_title -> MediaStore.Audio.Media.TITLE + " COLLATE NOCASE "
                                    R.id.action_duration -> MediaStore.Audio.Media.DURATION
                                    else -> MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE " +  ", " + MediaStore.Audio.Media.TRACK
                                }
                            editor.putString("key_artistsort_det", sortField)
                        }
                        101 -> {
                            editor.putInt("key_albmitmid_det", item.itemId)
                            // For type 101 the default is plain track order, and artist order is
                            // an extra choice that the other types do not map.
                            val sortField: String =
                                when (item.itemId) {
                                    R.id.action_date -> MediaStore.Audio.Media.DATE_ADDED
                                    R.id.action_artist -> MediaStore.Audio.Media.ARTIST + " COLLATE NOCASE "
                                    R.id.action_title -> MediaStore.Audio.Media.TITLE + " COLLATE NOCASE "
                                    R.id.action_duration -> MediaStore.Audio.Media.DURATION
                                    else -> MediaStore.Audio.Media.TRACK
                                }
                            editor.putString("key_albumsort_det", sortField)
                        }
                        110 -> {
                            editor.putInt("key_yearitmid_det", item.itemId)
                            val sortField: String
                            // For type 110 an unlisted item falls back to album name, ignoring
                            // case.
                            sortField = when (item.itemId) {
                                R.id.action_date -> MediaStore.Audio.Media.DATE_ADDED
                                R.id.action_title -> MediaStore.Audio.Media.TITLE + " COLLATE NOCASE "
                                R.id.action_duration -> MediaStore.Audio.Media.DURATION
                                else -> MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE "
                            }
                            editor.putString("key_yearsort_det", sortField)
                        }
                    }
                    // If anything in this block throws, the commit is skipped and the exception is
                    // only printed, but the list still reloads below.
                    editor.commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                viewModel.loadSongs(requireContext(), mediaId, mediaType)
            }
        }
        // Both handled branches return false; only action_sort reports the item as consumed.
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        try {
            // findItem returns null when the menu has no action_asc. Setting isChecked on that
            // null throws into the outer catch, which also skips marking the sort item.
            val asc = menu.findItem(R.id.action_asc)
            val ctx = requireContext()
            if (LibraryPrefs.instance == null) {
                LibraryPrefs.instance = LibraryPrefs(ctx)
            }
            val prefs = LibraryPrefs.instance!!
            asc.isChecked = prefs.isDetailAscending(mediaType)
            // Defaults when nothing is stored: the album item for types 100 and 110, and the track
            // item for type 101.
            var sortItemId = -1
            when (mediaType) {
                100 -> {
                    try {
                        sortItemId = prefs.prefs.getInt("key_artstitmid_det", R.id.action_album)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                101 -> {
                    try {
                        sortItemId = prefs.prefs.getInt("key_albmitmid_det", R.id.action_track)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                110 -> {
                    try {
                        sortItemId = prefs.prefs.getInt("key_yearitmid_det", R.id.action_album)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // For another type sortItemId stays -1, findItem returns null and the outer catch ends
            // the method.
            val sortItem = menu.findItem(sortItemId)
            sortItem.isChecked = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; onViewCreated then looks up ViewIds.list inside this layout.
        return inflater.inflate(R.layout.frag_details, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The full class name, used as the prefix of the argument keys so they do not clash with
         * other fragments' keys.
         */
        val TAG = DetailsFragment::class.java.name
        /**
         * Stores all three values as arguments, so they come back with the fragment after
         * recreation. The title is read only in onViewCreated.
         */
        fun newInstance(
            mediaId: String?,
            mediaType: Int,
            mediaTitle: String?
        ): DetailsFragment {
            val detailsFragment = DetailsFragment()
            val args = Bundle()
            args.putString(MEDIA_ID_KEY, mediaId)
            args.putInt(MEDIA_TYPE_KEY, mediaType)
            args.putString(MEDIA_TITLE_KEY, mediaTitle)
            detailsFragment.arguments = args
            return detailsFragment
        }
        private val MEDIA_ID_KEY = TAG + ".media_id"
        private val MEDIA_TYPE_KEY = TAG + ".media_type"
        private val MEDIA_TITLE_KEY = TAG + ".media_title"
    }
}
