/*
 * Drives the full-screen player and its mini-player inside a bottom sheet owned by the activity.
 * Playback-service callbacks for meta, play state, queue, repeat and shuffle refresh views looked
 * up through a per-id view cache. A horizontal RecyclerView pages through the queue like a pager.
 * A second list in a sliding panel shows the queue with drag reordering and a multi-select action
 * mode. Timed work goes through one Handler: debounced swipe-to-track seeks, delayed queue
 * reloads, pager positioning, and a self-rescheduling progress tick whose interval refreshSeekBar
 * computes. onCreate must build the adapters and layout managers before onViewCreated attaches
 * them.
 */
package vqp.cod.live.audio.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.ui.album.PlayingQueueAdapter
import app.ui.album.SongAdapter
import app.audio.fragment.BaseFragment
import app.audio.viewmodel.PlayerViewModel
import app.audio.settings.MusicPlayerRemote
import app.filebrowser.model.Song
import app.drag.AdapterDragCallback
import app.drag.DragStartListener
import app.sheet.BottomSheetProvider as HasSlidingPanel
import app.settings.LibraryPrefs
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import app.filebrowser.FileUtils as ScreenUtil
import app.filebrowser.SongActions
import app.music.core.util.snap.ListenableSnapHelper
import app.music.core.util.snap.PageChangeState
import app.music.core.util.snap.PageScrollListener
import app.music.core.util.snap.PageState
import app.music.core.util.snap.PagerSnapListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import app.util.PlayerHelpers
import app.util.Helpers
import vqp.cod.live.R
import vqp.cod.live.activity.BaseActivity
import vqp.cod.live.activity.MainActivity
import vqp.cod.live.widgets.RepeatingImageButton
import vqp.cod.live.widgets.plypuse.PlayPauseView

class PlayerFragment : BaseFragment(),
        DragStartListener,
        PlayingQueueAdapter.SongActionListener {
    private val logTag = "PlayerFragment"
    /**
     * Message codes for handler below; MSG_IGNORE is dropped without work, and every message is
     * reported as handled.
     */
    private val MSG_UPDATE_PROGRESS = 1
    private val MSG_SEEK = 43
    private val MSG_SET_QUEUE_POS = 44
    private val MSG_SET_QUEUE_POS_SMOOTH = 45
    private val MSG_UPDATE_QUEUE = 46
    private val MSG_IGNORE = 47
    /**
     * Queue index of the page the user swiped to; -1 means none, and MSG_SEEK acts only when it
     * differs from the player's current index.
     */
    private var pendingSeekIndex = -1
    /**
     * Milliseconds chosen on the seek bar; -1 means refreshSeekBar reads the live position from
     * the service instead.
     */
    private var seekPosition = -1
    /**
     * True from a page swipe until its MSG_SEEK runs; queue-position scrolls are skipped meanwhile
     * so the pager is not snapped back before the track changes.
     */
    private var isSeekPending = false
    /**
     * Shared with PlayingQueueAdapter at construction as its selection storage.
     */
    private val queueSelection = ArrayList<Int>()
    /**
     * Milliseconds used both to re-allow swipe seeks after a queue reload and to delay the pager
     * scroll after a track change.
     */
    private val flagDelay = 300L
    private lateinit var viewModel: PlayerViewModel
    /**
     * Latest favorite check; starting a new one cancels the previous, so normally only the newest
     * result sets the icon.
     */
    private var favoriteTask: AsyncTask<*, *, *>? = null
    private var actionMode: ActionMode? = null
    /**
     * Mirrors the select-all checkbox; cleared when any item is deselected or the action mode
     * ends.
     */
    private var allSelected = false
    /**
     * Gates swipe seeks; it stays false while the queue is reloaded and the pager scrolled by
     * code, and turns true flagDelay ms later, so those scrolls are not taken as user swipes.
     */
    private var isUpdateAllowed = false
    /**
     * True while the user drags the seek bar; progress refreshes then leave both bars alone so the
     * thumb does not jump under the finger.
     */
    private var isSeekTracking = false
    /**
     * elapsedRealtime of the last sent seek; set to 0 at drag start so the first drag seek passes
     * the 800 ms throttle at once.
     */
    private var lastSeekTime: Long = 0
    /**
     * True during a queue drag; onQueueChanged skips reloads so the list is not rebuilt under the
     * dragged item.
     */
    private var isQueueDragging = false
    private var itemTouchHelper: ItemTouchHelper? =
        null
    /**
     * Created on first lookup; maps view ids to views under the current root and is cleared in
     * onDestroyView and clearViews so views of an old hierarchy are not returned.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private lateinit var nowPlayingAdapter: SongAdapter
    private lateinit var queueLayoutManager: LinearLayoutManager
    private lateinit var viewpagerLayoutManager: LinearLayoutManager
    private lateinit var playingQueueAdapter: PlayingQueueAdapter
    private lateinit var motionRoot: MotionLayout
    private lateinit var slidingLayoutQueue: SlidingUpPanelLayout
    /**
     * Multi-select mode for the queue list; the selection itself lives in
     * playingQueueAdapter.selectedPositions.
     */
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            try {
                val selectAll: MenuItem = menu.findItem(R.id.action_selectall)
                val checkBox = selectAll.actionView as CheckBox
                // The old listener is removed before restoring allSelected so setting the checked
                // state does not re-run the select-all logic.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = allSelected
                checkBox.setOnCheckedChangeListener { compoundButton: CompoundButton?, b: Boolean ->
                    allSelected = b
                    playingQueueAdapter.selectedPositions.clear()
                    // Checking adds every index from 0 until itemCount, e.g. 5 items give 0 to 4;
                    // unchecking leaves the set empty after the clear above.
                    if (b) {
                        val size: Int = playingQueueAdapter.itemCount
                        for (i in 0 until size) {
                            playingQueueAdapter.selectedPositions.add(i)
                        }
                    }
                    playingQueueAdapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // False tells the framework the menu itself was not changed; only the checkbox
            // listener and state were set.
            return false
        }

        // Ending the mode by any route clears the selection and the select-all flag, and lets
        // onItemClick play songs again.
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            playingQueueAdapter.selectedPositions.clear()
            playingQueueAdapter.notifyDataSetChanged()
            allSelected = false
        }

        override fun onActionItemClicked(
            mode: ActionMode?,
            item: MenuItem
        ): Boolean {
            val adapter: PlayingQueueAdapter = playingQueueAdapter
            val queue: List<Song> = adapter.songs
            val selectedSongs = ArrayList<Song>()
            // Songs are collected in queue order, not the order they were tapped, by testing each
            // index against selectedPositions.
            for (queueIndex in queue.indices) {
                val song = queue[queueIndex]
                if (adapter.selectedPositions.contains(queueIndex)) {
                    selectedSongs.add(song)
                }
            }
            SongActions.performAction(requireContext(), item.itemId, selectedSongs)
            // Finishing after any item runs onDestroyActionMode, which clears the selection.
            mode?.finish()
            return true
        }

        override fun onCreateActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            val inflater: MenuInflater = mode.menuInflater
            inflater.inflate(R.menu.frag_action_mod_queue, menu)
            return true
        }
    }

    private fun getPlayingQueueAdapter(): PlayingQueueAdapter {
        return this.playingQueueAdapter
    }

    /**
     * Null when detached; otherwise the activity must implement the sheet provider interface,
     * since the cast throws if it does not.
     */
    fun getBottomSheetBehavior(): BottomSheetBehavior<*>? {
        var behavior: BottomSheetBehavior<*>? = null
        if (activity != null) {
            val provider: HasSlidingPanel = activity as HasSlidingPanel
            behavior = provider.getBottomSheet()
        }
        return behavior
    }

    fun getSlidingPanel(): SlidingUpPanelLayout {
        return slidingLayoutQueue
    }


    /**
     * Defers the work through Helpers.delayed(200), then registers the sheet callback and matches
     * the views to the sheet state. When expanded, the mini-player is disabled, the header enabled
     * and the motion progress 1; when not expanded, the opposite holds with progress 0.
     */
    override fun onResume() {
        Helpers.delayed(200) {
            val bottomSheetBehavior: BottomSheetBehavior<*>? = getBottomSheetBehavior()
            bottomSheetBehavior?.addBottomSheetCallback(bottomSheetCallback)
            val miniPlayer: ConstraintLayout? =
                findCachedView(ViewIds.mini_player) as ConstraintLayout?
            if (miniPlayer != null) {
                val bottomSheetBehavior2 =
                    getBottomSheetBehavior()
                PlayerHelpers.setEnabledRecursively(
                    miniPlayer,
                    !(bottomSheetBehavior2 != null && bottomSheetBehavior2.state == BottomSheetBehavior.STATE_EXPANDED),
                    false
                )
            }
            val header: ConstraintLayout? =
                findCachedView(ViewIds.top_header) as ConstraintLayout?
            if (header != null) {
                val bottomSheetBehavior3: BottomSheetBehavior<*>? =
                    getBottomSheetBehavior()
                PlayerHelpers.setEnabledRecursively(
                    header,
                    bottomSheetBehavior3 != null && bottomSheetBehavior3.state == BottomSheetBehavior.STATE_EXPANDED,
                    false
                )
            }
            val bottomSheetBehavior4: BottomSheetBehavior<*>? =
                getBottomSheetBehavior()
            motionRoot.progress =
                if (bottomSheetBehavior4 != null && bottomSheetBehavior4.state == BottomSheetBehavior.STATE_EXPANDED) 1.0f else 0.0f
            // Starts the progress tick with the interval refreshSeekBar returns, but only while
            // playing.
            val intervalMs: Int = refreshSeekBar()
            if (MusicPlayerRemote.isPlaying()) {
                scheduleProgressUpdate(intervalMs)
            }
        }
        super.onResume()
    }

    /**
     * Records only whether the queue action mode was open, under the key actnmd, which
     * onViewCreated reads to reopen it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("actnmd", actionMode != null)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The now-playing list acts as a pager, using the horizontal layout manager made in
        // onCreate with a snap helper that reports selected pages.
        val mRecyclerView: RecyclerView =
            findCachedView(ViewIds.recycler_view)!! as RecyclerView
        mRecyclerView.layoutManager = viewpagerLayoutManager
        mRecyclerView.adapter = nowPlayingAdapter
        mRecyclerView.setHasFixedSize(true)
        val rv: RecyclerView = findCachedView(ViewIds.recycler_view) as RecyclerView
        val snapListener = object : PagerSnapListener {
            override fun onPageStateChanged(pageState: PageChangeState) {}
            override fun onPagesStateChanged(pagesState: List<PageState>) {}
            // A settled page replaces any pending MSG_SEEK with one 400 ms later, so a quick run
            // of swipes acts only on the last page; nothing is scheduled while isUpdateAllowed is
            // false.
            override fun onPageSelected(index: Int) {
                try {
                    if (isUpdateAllowed) {
                        pendingSeekIndex = index
                        val seekMessage: Message =
                            handler.obtainMessage(MSG_SEEK)
                        handler.removeMessages(MSG_SEEK)
                        isSeekPending = true
                        handler.sendMessageDelayed(seekMessage, 400L)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The snap helper needs a horizontal LinearLayoutManager; with the manager set above both
        // checks pass, so they only throw if that setup changes.
        if (rv.layoutManager !is LinearLayoutManager) {
            throw IllegalArgumentException("RVPagerSnapHelperListenable can only work with a linear layout manager")
        }
        if ((rv.layoutManager as LinearLayoutManager).orientation != RecyclerView.HORIZONTAL) {
            throw IllegalArgumentException("RVPagerSnapHelperListenable can only work with a horizontal orientation")
        }
        ListenableSnapHelper(rv, snapListener).attachToRecyclerView(rv)
        PageScrollListener(rv, snapListener, 3)
        val mRecyclerViewQueue: RecyclerView =
            findCachedView(ViewIds.recycler_view_queue)!! as RecyclerView
        mRecyclerViewQueue.layoutManager = queueLayoutManager
        mRecyclerViewQueue.adapter = playingQueueAdapter
        mRecyclerViewQueue.setHasFixedSize(true)
        playingQueueAdapter.actionListener = this
        // Drag reordering for the queue list; onStartDrag and onStopDrag below toggle
        // isQueueDragging and whether the panel can slide.
        val callback: ItemTouchHelper.Callback =
            AdapterDragCallback(
                playingQueueAdapter)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper!!.attachToRecyclerView(
            findCachedView(ViewIds.recycler_view_queue)
                    as RecyclerView?
        )
        motionRoot = view.findViewById(R.id.motion_root)
        slidingLayoutQueue =
            view.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout_queue)
        slidingLayoutQueue.addPanelSlideListener(slidingPanelListener)
        // Button codes for PlayerButtonClickListener are 4 favorite, 5 mini-player, 0 back, 1
        // equalizer, 2 queue panel and 3 delete; transport buttons use the shared
        // PlaybackControlClickListener instances.
        val favButton: ImageView =
            findCachedView(ViewIds.img_fav) as ImageView
        favButton.setOnClickListener(
            PlayerButtonClickListener(
                4,
                this
            )
        )
        // Of all the buttons, only the mini-player is wired behind a null check, so the layout may
        // leave it out.
        val miniPlayerButton: ConstraintLayout? =
            findCachedView(ViewIds.mini_player) as ConstraintLayout?
        if (miniPlayerButton != null) {
            miniPlayerButton.setOnClickListener(
                PlayerButtonClickListener(
                    5,
                    this
                )
            )
        }
        val nextButton: ImageView = findCachedView(ViewIds.next) as ImageView
        nextButton.setOnClickListener(
            PlaybackControlClickListener.next
        )
        val nextBottomButton: RepeatingImageButton = findCachedView(ViewIds.next_bottom) as RepeatingImageButton
        nextBottomButton.setOnClickListener(
            PlaybackControlClickListener.nextBottom
        )
        val playPauseButton: ImageView = findCachedView(ViewIds.playPause)!! as ImageView
        playPauseButton.setOnClickListener(
            PlaybackControlClickListener.playPause
        )
        val playPauseBottomButton: PlayPauseView = findCachedView(ViewIds.playPause_bottom) as PlayPauseView
        playPauseBottomButton.setOnClickListener(
            PlaybackControlClickListener.playPauseBottom
        )

        val previousButton: ImageView =
            findCachedView(ViewIds.previous) as ImageView
        previousButton.setOnClickListener(
            PlaybackControlClickListener.previous
        )
        val previousBottomButton: RepeatingImageButton =
            findCachedView(ViewIds.previous_bottom) as RepeatingImageButton
        previousBottomButton.setOnClickListener(
            PlaybackControlClickListener.previousBottom
        )
        val seekbarBottom: SeekBar = findCachedView(ViewIds.seekbarBar_bottom) as SeekBar
        seekbarBottom.setOnSeekBarChangeListener(seekBarListener)
        val img_menu: ImageView = findCachedView(ViewIds.img_menu) as ImageView
        img_menu.setOnClickListener(
            menuClickListener
        )
        val backButton: ImageView =
            findCachedView(ViewIds.player_back) as ImageView
        backButton.setOnClickListener(
            PlayerButtonClickListener(
                0,
                this
            )
        )
        val shuffleButton: ImageView =
            findCachedView(ViewIds.btn_shuffle) as ImageView
        shuffleButton.setOnClickListener(
            PlaybackControlClickListener.shuffle
        )
        val repeatButton: ImageView = findCachedView(ViewIds.btn_repeat) as ImageView
        repeatButton.setOnClickListener(PlaybackControlClickListener.repeat)
        val eqButton: ImageView =
            findCachedView(ViewIds.img_eq) as ImageView
        eqButton.setOnClickListener(
            PlayerButtonClickListener(
                1,
                this
            )
        )
        val queueButton: ImageView =
            findCachedView(ViewIds.img_queue) as ImageView
        queueButton.setOnClickListener(
            PlayerButtonClickListener(
                2,
                this
            )
        )
        val deleteButton: ImageView =
            findCachedView(ViewIds.img_delete) as ImageView
        deleteButton.setOnClickListener(
            PlayerButtonClickListener(
                3,
                this
            )
        )
        // Reopens the action mode when the saved flag says it was open before recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean(
                "actnmd",
                false
            )
        ) {
            val activity: AppCompatActivity = activity as AppCompatActivity
            actionMode = activity.startSupportActionMode(actionModeCallback)
        }
    }

    /**
     * The events hde_sld and shw_sld set viewModel.enabled, which updateSongInfo uses to size the
     * sheet; filedel reloads the queue after 200 ms.
     */
    override fun onMessageEvent(event: String?) {
        when (event) {
            "hde_sld" -> {
                viewModel.enabled = false
                updateSongInfo()
            }
            "shw_sld" -> {
                viewModel.enabled = true
                updateSongInfo()
            }
            "filedel" -> {
                scheduleQueueUpdate(200)
            }
        }
    }

    /**
     * Refreshes every part of the screen from the now-connected service, reloads the queue after
     * 200 ms, and starts the progress tick if playing.
     */
    override fun onServiceConnected() {
        Helpers.debug(this, "onServiceConnected")
        updateSongInfo()
        updatePlayPauseButton()
        updateRepeatButton()
        updateShuffleButton()
        updateFavoriteIcon()
        scheduleQueueUpdate(200)
        val intervalMs: Int = refreshSeekBar()
        if (MusicPlayerRemote.isPlaying()) {
            scheduleProgressUpdate(intervalMs)
        }
    }

    override fun onRepeatModeChanged() {
        updateRepeatButton()
    }

    /**
     * Opens an options sheet headed by the current title. The chosen option runs on whatever song
     * is current when it is picked, which can differ from the one named in the header.
     */
    private val menuClickListener: View.OnClickListener = View.OnClickListener {
        val items: ArrayList<OptionItem> = ArrayList()
        items.add(OptionItem(R.menu.menu_music_player, null))
        val extraInfo = MusicPlayerRemote.getCurrentSong().title
        val context: Context = requireContext()
        val listener = object : OptionsBottomSheet.OptionListener {
            override fun onOptionSelected(tag: String?, option: MenuOption) {
                SongActions.performAction(
                    requireContext(),
                    option.id,
                    arrayListOf(MusicPlayerRemote.getCurrentSong())
                )
            }
        }
        val sheet = OptionsBottomSheet()
        val bundle = Bundle()
        bundle.putParcelableArrayList("options", items)
        bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", extraInfo)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        sheet.arguments = bundle
        sheet.listener = listener
        // Assumes the context is an AppCompatActivity to reach its fragment manager.
        sheet.show((context as AppCompatActivity).supportFragmentManager, "custom")
    }
    private val seekBarListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            // Duration captured at drag start, so progress keeps mapping against that length for
            // the whole drag.
            var startDuration = 0
            override fun onProgressChanged(
                seekBar: SeekBar,
                i: Int,
                fromUser: Boolean
            ) {
                if (fromUser && MusicPlayerRemote.playbackService != null) {
                    // Progress runs 0 to 1000, so e.g. i = 250 on a 200000 ms song gives 50000 ms;
                    // the Long multiply keeps i times duration from overflowing Int.
                    seekPosition = (i.toLong() * startDuration / 1000).toInt()
                    // The time label is updated only for a known positive duration.
                    if (seekPosition >= 0 && startDuration > 0) {
                        val currenttime: TextView? =
                            findCachedView(
                                ViewIds.currenttime
                            ) as TextView
                        currenttime!!.text =
                            SongActions.formatDuration(requireContext(), (seekPosition / 1000).toLong())
                    }
                    // Not forced, so drag seeks are sent at most once per 800 ms.
                    throttledSeekTo(false)
                }
            }

            // A lastSeekTime of 0 lets the first drag seek pass the throttle at once.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                startDuration = MusicPlayerRemote.getSongDurationMillis()
                lastSeekTime = 0
                isSeekTracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Order matters: isSeekTracking is still true here, so throttledSeekTo does not
                // reset seekPosition itself. The release seek is forced, so the chosen place is
                // sent however soon after the last drag seek.
                throttledSeekTo(true)
                isSeekTracking = false
                // With -1 restored, the time display goes back to following the service position.
                seekPosition = -1
            }
        }
    private val slidingPanelListener: SlidingUpPanelLayout.PanelSlideListener =
        object : SlidingUpPanelLayout.PanelSlideListener {
            // The queue list fades with the panel, so alpha equals slideOffset: 0 collapsed, 1
            // expanded.
            override fun onPanelSlide(panel: View?, slideOffset: Float) {
                val recyclerViewQueue: RecyclerView? =
                    findCachedView(
                        ViewIds.recycler_view_queue
                    ) as RecyclerView
                recyclerViewQueue!!.alpha = 1 * slideOffset
            }

            override fun onPanelStateChanged(
                panel: View?,
                previousState: SlidingUpPanelLayout.PanelState?,
                newState: SlidingUpPanelLayout.PanelState?
            ) {
                // Only queues longer than 12 songs are scrolled back to the current one on
                // collapse.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED && getPlayingQueueAdapter().itemCount > 12) {
                    scrollQueueToCurrent()
                }
            }
        }
    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float
            ) {
                // slideOffset drives the motion layout and a crossfade. Mini-player alpha is 1 - 3
                // times offset, clamped to 0..1, so it is gone by one third; e.g. 0.2 gives 0.4.
                // The header alpha follows the offset.
                motionRoot.progress = slideOffset
                var container: ConstraintLayout? =
                    findCachedView(
                        ViewIds.mini_player
                    ) as ConstraintLayout?
                if (container != null) {
                    container.alpha =
                        MathUtils.clamp(1 - slideOffset * 3, 0f, 1f)
                }
                container =
                    findCachedView(
                        ViewIds.top_header
                    ) as ConstraintLayout?
                if (container != null) {
                    container.alpha =
                        MathUtils.clamp(slideOffset, 0f, 1f)
                }
                // The enabled ranges overlap between 0.2 and 0.8, so both the mini-player and
                // header take touches in that band, and only one does outside it.
                container = findCachedView(ViewIds.mini_player) as ConstraintLayout?
                if (container != null) {
                    PlayerHelpers.setEnabledRecursively(container, slideOffset <= 0.8f, false)
                }
                container = findCachedView(ViewIds.top_header) as ConstraintLayout?
                if (container != null) {
                    PlayerHelpers.setEnabledRecursively(container, slideOffset >= 0.2f, false)
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                val titleText: TextView? =
                    findCachedView(
                        ViewIds.txt_title
                    ) as TextView
                // A TextView must be selected for marquee scrolling, so the title scrolls only
                // while the sheet is collapsed.
                titleText!!.isSelected = newState == BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    /**
     * Created with the constructing thread's looper; all timed work for the fragment runs through
     * this one callback, which returns true for every message.
     */
    private val handler: Handler = Handler(Handler.Callback { msg: Message ->
        if (msg.what != MSG_IGNORE) {
            if (msg.what == MSG_SEEK) {
                try {
                    isSeekPending = false
                    val playerIndex: Int = MusicPlayerRemote.getPosition()
                    // No seek when the swipe lands on the playing track. While playing, the
                    // service is asked to scheduleTrack; when paused, scheduleSeek is used.
                    if (pendingSeekIndex != -1 && playerIndex != pendingSeekIndex) {
                        if (MusicPlayerRemote.isPlaying()) {
                            MusicPlayerRemote.playbackService?.scheduleTrack(pendingSeekIndex)
                        } else {
                            MusicPlayerRemote.playbackService?.scheduleSeek(pendingSeekIndex)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (msg.what == MSG_SET_QUEUE_POS || msg.what == MSG_SET_QUEUE_POS_SMOOTH) {
                try {
                    Helpers.debug(this, "SETQUEUEPOS, SETQUEUEPOSSMOOTH")
                    val playerIndex: Int = MusicPlayerRemote.getPosition()
                    // Skipped while the player has no position or a swipe seek is pending, so the
                    // pager is not pulled back under the user.
                    if (playerIndex < 0 || isSeekPending) {
                        return@Callback true
                    }
                    if (msg.what == MSG_SET_QUEUE_POS_SMOOTH) {
                        // Smooth-scroll only when the first visible page is within 3 of the current
                        // index; larger jumps are instant.
                        if (Math.abs(viewpagerLayoutManager.findFirstVisibleItemPosition() - MusicPlayerRemote.getPosition()) < 4) {
                            scrollRecyclerToCurrent(true)
                        } else {
                            scrollRecyclerToCurrent(false)
                        }
                    } else {
                        scrollRecyclerToCurrent(false)
                    }
                } catch (e: Exception) {
                }
            } else if (msg.what == MSG_UPDATE_QUEUE) {
                try {
                    // isUpdateAllowed stays false through the reload and the scroll to the current
                    // page, so page callbacks caused by them schedule no seek.
                    isUpdateAllowed = false
                    val queue: List<Song> = MusicPlayerRemote.getPlayingQueue()
                    // The now-playing adapter is rebuilt only when the content differs, while the
                    // queue adapter below is always replaced and redrawn.
                    if (nowPlayingAdapter.songs != queue) {
                        nowPlayingAdapter.songs.clear()
                        nowPlayingAdapter.songs.addAll(queue)
                        nowPlayingAdapter.notifyDataSetChanged()
                    }
                    scrollRecyclerToCurrent(false)
                    Helpers.delayed(
                        flagDelay
                    ) { isUpdateAllowed = true }
                    getPlayingQueueAdapter().songs = MusicPlayerRemote.getPlayingQueue()
                    getPlayingQueueAdapter().notifyDataSetChanged()
                    getPlayingQueueAdapter().playingSongId = MusicPlayerRemote.getCurrentSong().id
                    if (getSlidingPanel().panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        scrollQueueToCurrent()
                    }
                    val txtCount: TextView? =
                        findCachedView(
                            ViewIds.txt_count
                        ) as TextView
                    // The label counts from 1, e.g. index 2 in a 10-song queue shows " 3/10 ".
                    txtCount!!.text = (" " + (MusicPlayerRemote.getPosition() + 1).toString() + "/" + MusicPlayerRemote.getPlayingQueue().size + " ")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (msg.what == MSG_UPDATE_PROGRESS) {
                // Each tick refreshes the bars and posts the next tick, a loop that runs until
                // MSG_UPDATE_PROGRESS is removed.
                setProgressUpdating(true)
            }
        }
        true
    })

    // Seeks at most once per throttle window; a forced seek is always sent.
    private fun throttledSeekTo(force: Boolean) {
        val now: Long = SystemClock.elapsedRealtime()
        // The throttle window is 800 ms, e.g. unforced seeks at 1000 and 1500 send only the first.
        if (force || now - lastSeekTime > 800) {
            lastSeekTime = now
            MusicPlayerRemote.playbackService?.seek(seekPosition)
            // Outside a drag, the bar is refreshed at once and seekPosition dropped. During a drag
            // it is kept, so refreshSeekBar keeps showing the chosen place.
            if (!isSeekTracking) {
                refreshSeekBar()
                seekPosition = -1
            }
        }
    }

    /**
     * Disables the sliding panel during a drag so the gesture moves the item rather than the
     * panel.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        isQueueDragging = true
        itemTouchHelper!!.startDrag(viewHolder!!)
        slidingLayoutQueue.isEnabled = false
    }

    /**
     * In action mode a tap toggles selection; deselecting while all were selected clears
     * allSelected and invalidates the mode so onPrepareActionMode unchecks select-all. Otherwise
     * the adapter's list plays from the tapped position.
     */
    override fun onItemClick(position: Int, mSong: Song) {
        if (actionMode != null) {
            val selected: Boolean = playingQueueAdapter.toggleSelection(position)
            if (!selected && allSelected) {
                allSelected = false
                actionMode?.invalidate()
            }
            return
        }
        MusicPlayerRemote.openQueue(playingQueueAdapter.songs, position, true)
    }

    /**
     * A long press starts multi-select only when the queue panel is expanded and no mode is open;
     * the pressed item becomes the first selection.
     */
    override fun onItemLongClick(position: Int, mSong: Song) {
        if (slidingLayoutQueue.panelState == SlidingUpPanelLayout.PanelState.EXPANDED && actionMode == null) {
            val activity: AppCompatActivity = activity as AppCompatActivity
            actionMode = activity.startSupportActionMode(actionModeCallback)
            playingQueueAdapter.toggleSelection(position)
            return
        }
    }

    /**
     * Builds the adapters and layout managers that onViewCreated attaches, and creates the
     * LibraryPrefs singleton if absent. viewModel.enabled starts true only when the selected
     * library is action_music.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(
            PlayerViewModel::class.java
        )
        val ctx: Context = requireContext()
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(ctx)
        }
        viewModel.enabled =
            LibraryPrefs.instance!!.getSelectedLibrary() == R.id.action_music
        nowPlayingAdapter = SongAdapter(requireContext())
        viewpagerLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        playingQueueAdapter = PlayingQueueAdapter(
            requireContext(),
            queueSelection,
            MusicPlayerRemote.getPlayingQueue(),
            MusicPlayerRemote.getPosition(),
            this
        )
        queueLayoutManager = LinearLayoutManager(context)
    }

    /**
     * Stops any fling first, then jumps without animation so the playing index sits at the top of
     * the queue list.
     */
    private fun scrollQueueToCurrent() {
        try {
            val recyclerViewQueue: RecyclerView? =
                findCachedView(
                    ViewIds.recycler_view_queue
                ) as RecyclerView?
            recyclerViewQueue?.stopScroll()
            queueLayoutManager.scrollToPositionWithOffset(MusicPlayerRemote.getPosition(), 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Moves the pager to the playing index; any exception, such as a missing view, is printed and
     * ignored.
     */
    private fun scrollRecyclerToCurrent(smooth: Boolean) {
        try {
            if (smooth) (findCachedView(
                ViewIds.recycler_view
            ) as RecyclerView).smoothScrollToPosition(MusicPlayerRemote.getPosition()) else (findCachedView(
                ViewIds.recycler_view
            ) as RecyclerView).scrollToPosition(MusicPlayerRemote.getPosition())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reloads the queue 100 ms after a drop, because onQueueChanged skipped reloads during the
     * drag.
     */
    override fun onStopDrag() {
        isQueueDragging = false
        scheduleQueueUpdate(100)
        slidingLayoutQueue.isEnabled = true
    }

    /**
     * At most one tick is pending, as any earlier one is removed before posting.
     */
    fun scheduleProgressUpdate(delay: Int) {
        val msg: Message = handler.obtainMessage(MSG_UPDATE_PROGRESS)
        handler.removeMessages(MSG_UPDATE_PROGRESS)
        handler.sendMessageDelayed(msg, delay.toLong())
    }

    /**
     * On a track change the queue highlight, song info and favorite icon update at once. The pager
     * scroll follows flagDelay ms later, smooth when the sheet is expanded and instant otherwise;
     * a newer change replaces a pending scroll of the same kind.
     */
    override fun onPlayingMetaChanged() {
        Helpers.debug(this, "onPlayingMetaChanged")
        getPlayingQueueAdapter().playingSongId = MusicPlayerRemote.getCurrentSong().id
        getPlayingQueueAdapter().notifyDataSetChanged()
        updateSongInfo()
        updateFavoriteIcon()
        val sheetBehavior: BottomSheetBehavior<*>? = getBottomSheetBehavior()
        val isPanelExpanded =
            sheetBehavior != null && sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
        Helpers.debug(this, "updateQueuePosition")
        var msg: Message
        if (isPanelExpanded) {
            msg =
                handler.obtainMessage(MSG_SET_QUEUE_POS_SMOOTH)
            handler.removeMessages(MSG_SET_QUEUE_POS_SMOOTH)
        } else {
            msg =
                handler.obtainMessage(MSG_SET_QUEUE_POS)
            handler.removeMessages(MSG_SET_QUEUE_POS)
        }
        handler.sendMessageDelayed(msg, flagDelay)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registers for service events here and unregisters in onDestroyView; the cast expects the
        // activity to be MainActivity or absent.
        val baseActivity: BaseActivity? = activity as MainActivity?
        baseActivity?.addMusicServiceEventListener(this)
        return inflater.inflate(R.layout.frag_player, container, false)
    }

    /**
     * Updates the time label and both bars, and returns the number of milliseconds until the next
     * tick should run.
     */
    fun refreshSeekBar(): Int {
        var remaining = 0
        var delta = 0
        try {
            var pos: Int = seekPosition
            // A drag-chosen seekPosition takes precedence over the service position.
            if (pos < 0) {
                pos = if (MusicPlayerRemote.playbackService != null) MusicPlayerRemote.playbackService!!.getPosition()
                else -1
            }
            val dur: Int = MusicPlayerRemote.getSongDurationMillis()
            if (pos >= 0 && dur > 0) {
                val mCurrentTime: String = SongActions.formatDuration(
                    requireContext(), (pos / 1000).toLong()
                )
                val currentTime: TextView? =
                    findCachedView(
                        ViewIds.currenttime
                    ) as TextView
                currentTime!!.text = mCurrentTime
                // Progress is per mille, e.g. pos 30000 of dur 120000 gives 250.
                val progress: Int = (pos.toLong() * 1000 / dur).toInt()
                if (!isSeekTracking) {
                    val seekBottom: SeekBar? =
                        findCachedView(
                            ViewIds.seekbarBar_bottom
                        ) as SeekBar
                    seekBottom!!.progress = progress
                    val progressBarLoading: ProgressBar? =
                        findCachedView(ViewIds.progressBar) as ProgressBar
                    progressBarLoading!!.progress = progress
                }
                // While paused with a known duration, 500 is returned at once.
                if (!MusicPlayerRemote.isPlaying()) {
                    return 500
                }
            } else {
                val currentTime: TextView? =
                    findCachedView(
                        ViewIds.currenttime
                    ) as TextView
                currentTime!!.text = "0:00"
                if (!isSeekTracking) {
                    val seekBottom: SeekBar? =
                        findCachedView(
                            ViewIds.seekbarBar_bottom
                        ) as SeekBar
                    seekBottom!!.progress = 0
                    val progressBarLoading: ProgressBar? =
                        findCachedView(ViewIds.progressBar) as ProgressBar
                    progressBarLoading!!.progress = 0
                }
            }
            // The next tick is the smaller of the time to the next whole second and the time one
            // bar pixel covers, but at least 20 ms. E.g. pos 12300, dur 180000 and width 600 give
            // remaining 700 and delta 300, so 300 is returned. A zero width counts as 320, and a
            // duration of 0 gives 20.
            remaining = 1000 - pos % 1000
            val seekBottom: SeekBar? =
                findCachedView(
                    ViewIds.seekbarBar_bottom
                ) as SeekBar
            val width: Int = seekBottom!!.width
            delta = dur / (if (width == 0) 320 else width)
        } catch (e: Exception) {
            e.printStackTrace()
            return 500
        }
        if (delta > remaining) {
            return remaining
        }
        return if (delta < 20) 20 else delta
    }

    /**
     * true refreshes and schedules the next tick; false cancels any pending tick.
     */
    fun setProgressUpdating(updating: Boolean) {
        if (updating) {
            val intervalMs: Int = refreshSeekBar()
            scheduleProgressUpdate(intervalMs)
        } else {
            handler.removeMessages(MSG_UPDATE_PROGRESS)
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeMessages(MSG_UPDATE_PROGRESS)
        // Detaches the callback onResume added; this assumes the sheet behavior is still reachable
        // at pause time.
        val sheetBehavior: BottomSheetBehavior<*> = getBottomSheetBehavior()!!
        sheetBehavior.removeBottomSheetCallback(bottomSheetCallback)
        setProgressUpdating(false)
    }

    /**
     * Clears cached views of the destroyed hierarchy and blocks swipe seeks until the next queue
     * reload.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val baseActivity: BaseActivity? = activity as MainActivity?
        baseActivity?.removeMusicServiceEventListener(this)
        isUpdateAllowed = false
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Looks each id up under the current root and caches it; returns null when the fragment has no
     * view. A null result is stored, but it reads as a miss, so the next call searches again.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView: View? = viewCache!![id]
        if (cachedView == null) {
            val root: View = view ?: return null
            cachedView = root.findViewById<View>(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    /**
     * Checks favorite state off the main thread for the song current at call time, then sets the
     * filled or outline heart only if still attached.
     */
    fun updateFavoriteIcon() {
        if (favoriteTask != null) {
            favoriteTask!!.cancel(false)
        }
        favoriteTask =
            object : AsyncTask<Song?, Int?, Boolean?>() {
                override fun doInBackground(vararg args: Song?): Boolean {
                    return if (activity != null) {
                        PlayerHelpers.isFavorite(requireContext(), args[0]!!)
                    } else {
                        cancel(false)
                        false
                    }
                }

                override fun onPostExecute(result: Boolean?) {
                    if (activity != null) {
                        val playerFavorite: ImageView =
                            findCachedView(
                                ViewIds.img_fav
                            ) as ImageView
                        playerFavorite.setImageResource(if (result as Boolean) R.drawable.favorite_black_24dp else R.drawable.favorite_border_black_24dp)
                    }
                }
            }.execute(MusicPlayerRemote.getCurrentSong())
    }

    /**
     * Besides switching both play/pause icons, starts or stops the progress tick to match the play
     * state.
     */
    fun updatePlayPauseButton() {
        if (MusicPlayerRemote.isPlaying()) {
            val pausePlayBottom: PlayPauseView =
                findCachedView(ViewIds.playPause_bottom) as PlayPauseView
            pausePlayBottom.showPause()
            val pausePlay: ImageView =
                findCachedView(
                    ViewIds.playPause
                ) as ImageView
            pausePlay.setImageResource(R.drawable.pause_white)
            setProgressUpdating(true)
        } else {
            val pausePlayBottom: PlayPauseView =
                findCachedView(ViewIds.playPause_bottom) as PlayPauseView
            pausePlayBottom.showPlay()
            val pausePlay: ImageView =
                findCachedView(
                    ViewIds.playPause
                ) as ImageView
            pausePlay.setImageResource(R.drawable.play_arrow_black_24dp)
            setProgressUpdating(false)
        }
    }

    /**
     * Fills the counter, title, subtitle and duration labels, then sizes the sheet peek height and
     * the container's bottom padding.
     */
    fun updateSongInfo() {
        Helpers.debug(this, "updatePlayingSongInfo() called")
        val song: Song = MusicPlayerRemote.getCurrentSong()
        val landScape: Boolean = ScreenUtil.isLandscape(requireContext())
        val txtCount: TextView? =
            findCachedView(
                ViewIds.txt_count
            ) as TextView
        txtCount!!.text = " " + (MusicPlayerRemote.getPosition() + 1).toString() + "/" + MusicPlayerRemote.getPlayingQueue().size + " "
        val txtTitle: TextView? =
            findCachedView(
                ViewIds.txt_title
            ) as TextView
        txtTitle!!.text = song.title
        val txtTitleBottom: TextView? =
            findCachedView(
                ViewIds.txt_title_bottom
            ) as TextView
        txtTitleBottom!!.text = song.title
        val txtReso: TextView? =
            findCachedView(
                ViewIds.txt_reso
            ) as TextView
        txtReso!!.text = SongActions.getSongSubtitle(song)
        val txtSubtitleBottom: TextView? =
            findCachedView(
                ViewIds.txt_subtitle_bottom
            ) as TextView
        txtSubtitleBottom!!.text = SongActions.getSongSubtitle(song)
        val txtEndTime: TextView? =
            findCachedView(
                ViewIds.txt_endtime
            ) as TextView
        txtEndTime!!.text = SongActions.formatDuration(
            requireContext(), MusicPlayerRemote.getSongDurationMillis().toLong() / 1000
        )
        val isEmpty: Boolean = song.id == -1
        // Reads as (!enabled && !landScape) || isEmpty, so the landScape branches below only apply
        // with no song.
        if (!viewModel.enabled && !landScape || isEmpty) {
            // With no song, peek height 0 hides the mini-player.
            if (isEmpty) {
                getBottomSheetBehavior()?.setPeekHeight(0, false)
            } else {
                getBottomSheetBehavior()?.setPeekHeight(
                    if (landScape) resources.getDimension(R.dimen.mini_player_height).toInt() else 0,
                    false
                )
            }
            if (landScape) {
                getMainActivity().getFragmentContainer().setPadding(
                    0,
                    0,
                    0,
                    resources.getDimension(R.dimen.mini_player_height).toInt()
                )
            } else {
                getMainActivity().getFragmentContainer().setPadding(0, 0, 0, 0)
            }
            val sheetBehavior: BottomSheetBehavior<*>? = getBottomSheetBehavior()
            // When the player is hidden or has no song, an expanded sheet is collapsed.
            if (sheetBehavior != null && sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                getBottomSheetBehavior()?.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        } else {
            // In the normal case the sheet peeks with the mini-player, plus bottom navigation in
            // portrait, and the content is padded by the mini-player height.
            val peekHeight: Int = if (landScape) resources.getDimension(R.dimen.mini_player_height)
                .toInt() else resources.getDimension(R.dimen.mini_player_height_plus_bottom_navigation)
                .toInt()
            getMainActivity().getBottomSheet().setPeekHeight(peekHeight, true)
            getMainActivity().getFragmentContainer().setPadding(
                0,
                0,
                0,
                resources.getDimension(R.dimen.mini_player_height).toInt()
            )
        }
    }

    override fun onPlayStateChanged() {
        Helpers.debug(this, "onPlayStateChanged")
        updatePlayPauseButton()
    }

    fun updateRepeatButton() {
        // With no service the mode reads as 0. Mode 0 uses the plain repeat icon in iconcolor, 1
        // the same icon in accent, and 2 the repeat-one icon in accent; any other value leaves the
        // button unchanged.
        val repeatMode: Int = if (MusicPlayerRemote.playbackService != null) MusicPlayerRemote.playbackService!!.repeatMode else 0
        val btn_repeat: ImageView? =
            findCachedView(
                ViewIds.btn_repeat
            ) as ImageView?
        when (repeatMode) {
            0 -> {
                (findCachedView(ViewIds.btn_repeat) as ImageView).setImageResource(R.drawable.repeat_black_24dp)
                btn_repeat!!.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.iconcolor
                    ), PorterDuff.Mode.SRC_IN
                )
            }
            1 -> {
                (findCachedView(ViewIds.btn_repeat) as ImageView).setImageResource(R.drawable.repeat_black_24dp)
                btn_repeat!!.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorAccent
                    ), PorterDuff.Mode.SRC_IN
                )
            }
            2 -> {
                (findCachedView(ViewIds.btn_repeat) as ImageView).setImageResource(R.drawable.repeat_one_black_24dp)
                btn_repeat!!.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorAccent
                    ), PorterDuff.Mode.SRC_IN
                )
            }
        }
    }

    /**
     * Back is consumed while the action mode is open, then by collapsing the queue panel, then by
     * collapsing the sheet. Returning false lets the caller handle it.
     */
    override fun onBackPressed(): Boolean {
        if (actionMode != null) {
            return true
        }
        if (slidingLayoutQueue.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayoutQueue.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            return true
        }
        val sheetBehavior: BottomSheetBehavior<*>? = getBottomSheetBehavior()
        if (sheetBehavior != null && sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            getBottomSheetBehavior()?.state = BottomSheetBehavior.STATE_COLLAPSED
            return true
        }
        return false
    }

    fun updateShuffleButton() {
        // Only mode 1 tints the shuffle button accent; any other value, or no service, uses
        // iconcolor.
        val shuffleMode: Int = if (MusicPlayerRemote.playbackService != null) MusicPlayerRemote.playbackService!!.shuffleMode else 0
        if (shuffleMode != 1) {
            val btn_shuffle: ImageView? =
                findCachedView(
                    ViewIds.btn_shuffle
                ) as ImageView
            btn_shuffle!!.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.iconcolor
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
            val btn_shuffle: ImageView? =
                findCachedView(
                    ViewIds.btn_shuffle
                ) as ImageView
            btn_shuffle!!.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorAccent
                ), PorterDuff.Mode.SRC_IN
            )
        }
    }

    override fun onShuffleModeChanged() {
        updateShuffleButton()
    }

    /**
     * Debounced: a new request replaces a pending reload, so a burst of queue changes does one
     * reload after the last delay.
     */
    fun scheduleQueueUpdate(delay: Long) {
        Helpers.debug(this, "updateQueue1")
        handler.removeMessages(MSG_UPDATE_QUEUE)
        val msg: Message = handler.obtainMessage(MSG_UPDATE_QUEUE)
        handler.sendMessageDelayed(msg, delay)
    }

    /**
     * Drops cached views so the next findCachedView searches the current hierarchy.
     */
    override fun clearViews() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Queue changes during a drag are ignored, since onStopDrag reloads afterward.
     */
    override fun onQueueChanged() {
        Helpers.debug(this, "onQueueChanged")
        if (!isQueueDragging) {
            Helpers.debug(this, "onQueueChanged  isQueueDragging= $isQueueDragging")
            scheduleQueueUpdate(300)
        }
    }
}
