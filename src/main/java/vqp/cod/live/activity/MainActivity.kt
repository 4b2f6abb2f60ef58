/*
 * Runs the app's main screen: a toolbar, a bottom navigation bar that swaps one tagged fragment
 * between a music library, a folder library and settings, and a bottom sheet panel. onCreate wires
 * the sheet callback and navigation listener, then sets up the rating prompt, an optional cast
 * lifecycle helper, remote config, an interstitial ad and first-run preferences; onResume may
 * later show that ad. Incoming intents carrying a media uri are resolved to songs through
 * SongLoader and queued in MusicPlayerRemote. The back key walks a fixed chain: registered
 * listeners, the expanded sheet, the fragment back stack, leaving settings, a one-time rating
 * dialog, then a double-press exit. Views come through findCachedView and preferences through a
 * shared LibraryPrefs instance that onDestroy clears.
 */
package vqp.cod.live.activity

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import org.greenrobot.eventbus.EventBus

import app.constants.ViewIds
import app.audio.fragment.LibraryFragment
import app.audio.loader.SongLoader
import app.filebrowser.model.Song
import app.audio.settings.MusicPlayerRemote
import app.lifecycle.AppLifecycle
import app.lifecycle.FallbackAppLifecycle
import app.settings.SettingsFragment
import app.sheet.BottomSheetProvider
import app.ui.AppTerminateCallback
import app.ui.BottomNavListener
import app.ui.RateCheckListener
import app.ui.SlidingPanelCallback
import app.folderbrowser.LibraryFragment as FolderLibraryFragment
import app.settings.LibraryPrefs

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlin.jvm.internal.Ref
import kotlin.random.Random

import vqp.cod.live.MyApplication
import vqp.cod.live.R
import vqp.cod.live.audio.activity.SearchActivity

class MainActivity : BaseActivity(), BottomSheetProvider {
    /**
     * Set in onCreate only when Play services report success, so it stays null otherwise;
     * onCreateOptionsMenu and onDestroy check it before use.
     */
    var castHelper: AppLifecycle? = null
    /**
     * True for 3 seconds after a back press that fell through every other handler; a second back
     * press inside that window reaches super.onKeyDown.
     */
    var exitPending = false
    /**
     * Once true, onKeyDown no longer rebuilds or checks the rating dialog for the rest of this
     * activity instance.
     */
    var ratingShown = false
    /**
     * Created in onCreate only when the show_interstitial preference is true and debug mode is
     * off; onResume shows it once it has loaded.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * Created lazily by findCachedView and keyed by view id.
     */
    var viewCache: HashMap<Int, View?>? = null
    /**
     * 0 for the music tab, 1 for the folder tab, 2 for settings; read by onKeyDown and passed to
     * SearchActivity as frg_tpe.
     */
    var currentTab = 0
    /**
     * All three tabs share this tag, so restoreDefaultFragment can tell whether any tab fragment
     * already exists.
     */
    val libraryFragmentTag = "LibraryFrag"
    /**
     * Starts at -1; onResume sets it to 0 after it has moved the navigation holder below the
     * screen.
     */
    var navigationStartY = -1f

    /**
     * Looks the behavior up on every call from the slidingPanel FrameLayout; the cast throws if
     * that view is missing from the layout.
     */
    override fun getBottomSheet(): BottomSheetBehavior<FrameLayout> =
            BottomSheetBehavior.from(findCachedView(ViewIds.slidingPanel) as FrameLayout)

    /**
     * Resolves a uri to songs in two stages. Content uris from the media documents provider use
     * the id after the colon (document id "audio:42" gives 42), and the "media" authority uses the
     * last path segment; either id is queried by _id. If no list came from that, a file path is
     * built and queried by _data instead. A handled intent is replaced so a later call does not
     * play it again.
     */
    override fun handleIncomingIntent() {
        super.handleIncomingIntent()
        val intent = intent ?: return
        val uri = intent.data
        val type = intent.type
        val action = intent.action
        // A play-from-search action counts as handled even when it carries no uri.
        var isHandled = action != null && action == MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH
        if (uri != null && uri.toString().isNotEmpty()) {
            // With no player context the lookup is skipped, yet the intent is still marked handled
            // below.
            if (MusicPlayerRemote.context != null) {
                var tracks: ArrayList<Song>? = null
                if (uri.scheme != null && uri.authority != null && uri.scheme == ContentResolver.SCHEME_CONTENT) {
                    var trackId: String? = null
                    if (uri.authority == "com.android.providers.media.documents") {
                        trackId = DocumentsContract.getDocumentId(uri).split(":".toPattern()).toTypedArray()[1]
                    } else if (uri.authority == "media") {
                        trackId = uri.lastPathSegment
                    }
                    if (trackId != null) {
                        tracks = SongLoader.songsFromCursor(SongLoader.makeSongCursor(MusicPlayerRemote.context!!,
                                "_id=?", arrayOf(trackId)))
                    }
                }
                // Only a null list triggers this path-based fallback; an empty list from the id
                // query does not.
                if (tracks == null) {
                    var file: File? = null
                    if (uri.authority != null && uri.authority == "com.android.externalstorage.documents") {
                        // Splits on the first colon only, so a path like
                        // "/document/primary:Music/a.mp3" becomes "Music/a.mp3" under the external
                        // storage directory.
                        file = File(Environment.getExternalStorageDirectory(),
                                uri.path!!.split(":".toPattern(), 2).toTypedArray()[1])
                    }
                    if (file == null) {
                        var data: String? = null
                        var cursor: Cursor? = null
                        try {
                            // Asks the provider for its _data column; any exception is swallowed
                            // and leaves data null, so the raw path is tried next.
                            cursor = MusicPlayerRemote.context!!.contentResolver.query(uri, arrayOf("_data"), null, null
                                    , null)

                            if (cursor != null && cursor.moveToFirst()) {
                                data = cursor.getString(cursor.getColumnIndexOrThrow("_data"))
                            }
                        } catch (e: Exception) {
                        } finally {
                            // Runs on both success and failure so the cursor is never left open.
                            cursor?.close()
                        }
                        if (data != null) {
                            file = File(data)
                        }
                    }
                    // Last resort: treats the uri's own path as a file path.
                    if (file == null && uri.path != null) {
                        file = File(uri.path!!)
                    }
                    if (file != null) {
                        // Looks the song up by absolute path, so a file unknown to the media store
                        // yields no tracks and nothing is queued.
                        tracks = SongLoader.songsFromCursor(SongLoader.makeSongCursor(MusicPlayerRemote.context!!,
                                "_data=?", arrayOf(file.absolutePath)))
                    }
                }
                if (tracks != null && tracks.isNotEmpty()) {
                    // Starts the queue from the first resolved track.
                    MusicPlayerRemote.openQueue(tracks, 0, true)
                }
            }
            // Any non-empty uri marks the intent handled, even when no song was found.
            isHandled = true
        } else {
            // Reached when the intent has no uri, or an empty one.
            isHandled = isHandled || type == MediaStore.Audio.Playlists.CONTENT_TYPE || type == MediaStore.Audio.Albums.CONTENT_TYPE || type == MediaStore.Audio.Artists.CONTENT_TYPE || action == "vqp.cod.live.noti_click"
        }
        if (isHandled) {
            // Swapping in an empty Intent keeps recreation or later calls from replaying the same
            // request.
            this.intent = Intent()
        }
    }

    /**
     * Selects the saved tab only when no tab fragment exists yet; after recreation the restored
     * fragment keeps its place.
     */
    override fun restoreDefaultFragment() {
        super.restoreDefaultFragment()
        if (supportFragmentManager.findFragmentByTag(libraryFragmentTag) == null) {
            selectNavigationItem(libraryPrefs().getSelectedLibrary())
        }
    }

    fun selectNavigationItem(checkedId: Int) {
        // Clears the whole back stack first so the new tab is not stacked over screens from the
        // previous tab.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        when (checkedId) {
            R.id.action_music -> {
                replaceFragment(LibraryFragment(), libraryFragmentTag)
                currentTab = 0
                val librarySharedPrefs = libraryPrefs()
                // Only the two library tabs are persisted, with a synchronous commit, so restoring
                // never lands on settings.
                librarySharedPrefs.prefs.edit().putInt(librarySharedPrefs.selectedLibraryKey,
                        checkedId).commit()
                // The library tabs post different string events on the default EventBus; settings
                // posts none.
                EventBus.getDefault().post("shw_sld")
            }
            R.id.action_settings -> {
                // Unmatched ids fall through with only the back stack cleared.
                replaceFragment(SettingsFragment(), libraryFragmentTag)
                currentTab = 2
            }
            R.id.action_videos -> {
                replaceFragment(FolderLibraryFragment(), libraryFragmentTag)
                currentTab = 1
                val librarySharedPrefs = libraryPrefs()
                librarySharedPrefs.prefs.edit().putInt(librarySharedPrefs.selectedLibraryKey,
                        checkedId).commit()
                EventBus.getDefault().post("hde_sld")
            }
        }
    }

    fun getFragmentContainer(): FrameLayout {
        return findCachedView(ViewIds.fragmentContainer) as FrameLayout
    }

    /**
     * The transaction is committed asynchronously and not added to the back stack; the result is
     * always true.
     */
    fun replaceFragment(fragment: Fragment, tag: String): Boolean {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment, tag).commit()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findCachedView call, since the cache keeps whatever
        // findViewById returns.
        setContentView(R.layout.act_main)
        isActivityVisible = true
        setSupportActionBar(findCachedView(ViewIds.toolbar) as Toolbar)

        val behavior = BottomSheetBehavior.from(findCachedView(ViewIds.slidingPanel) as FrameLayout)
        // The boxed float is shared with SlidingPanelCallback so both read and update the same
        // starting value of -1.
        val panelStartY = Ref.FloatRef()
        panelStartY.element = -1f
        val callback = SlidingPanelCallback(this, panelStartY)
        behavior.addBottomSheetCallback(callback)
        // Guarded because the layout may lack the navigation bar; selectedItemId is set before the
        // listener is attached, so the initial selection does not go through BottomNavListener.
        if (findViewById<View?>(R.id.bottomNavigation) != null) {
            val bottomNavigationView = findCachedView(ViewIds.bottomNavigation) as BottomNavigationView
            bottomNavigationView.selectedItemId = libraryPrefs().getSelectedLibrary()
            bottomNavigationView.setOnNavigationItemSelectedListener(BottomNavListener(this))
        }

        //rate timer dialog
        val rateBuilder = hotchemi.android.rate.AppRate.with(this)
        // Prompt thresholds: 1 day since install, 3 launches, a 2-day remind interval, and at
        // least 90000 ms (90 seconds) since install.
        val numberOfLaunches = 3
        val remindIntervalDays = 2
        rateBuilder.installDays = 1
        rateBuilder.launchTimes = numberOfLaunches
        rateBuilder.remindInterval = remindIntervalDays
        rateBuilder.showNeutralButton = false
        rateBuilder.minMillisSinceInstall = 90000L
        rateBuilder.isDebug = false
        rateBuilder.listener = hotchemi.android.rate.OnClickButtonListener { }
        rateBuilder.monitor()

        // Any exception during the check leaves this false, so no cast helper is created.
        var isGmsAvailable = false
        try {
            isGmsAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (isGmsAvailable) {
            try {
                castHelper = if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
                    AppLifecycle(this)
                else
                    FallbackAppLifecycle()

                // castHelper is non-null here because both branches above assign it.
                castHelper!!.initialize(AppTerminateCallback())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            // Remote config uses the XML defaults until fetchAndActivate completes, then
            // RateCheckListener receives the result; failures are swallowed.
            val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                    .build()
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)
            mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this,
                    RateCheckListener(this, mFirebaseRemoteConfig))
        } catch (ex: Exception) {
        }

        // quit when running under another package name
        if (packageName.hashCode() != -1836440485)
            // finish only schedules the close, so the rest of onCreate still runs.
            finish()
        val librarySharedPrefs = libraryPrefs()

        if (librarySharedPrefs.prefs.getBoolean("show_interstitial", false)) {
            if (!MyApplication.getInstance().debugMode) {
                interstitialAd = InterstitialAd(this)
                interstitialAd!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
                interstitialAd?.loadAd(AdRequest.Builder().build())
            }
        }
        // Records installed_time once, on the first creation ever, and clears the flag so later
        // launches keep the original time.
        if (librarySharedPrefs.prefs.getBoolean("is_first_run", true)) {
            libraryPrefs().prefs.edit().putBoolean("is_first_run", false).apply()
            val now = System.currentTimeMillis()
            libraryPrefs().prefs.edit().putLong("installed_time", now).apply()
        }
        // Reset on every creation; onResume measures the ad delay from this moment.
        MyApplication.getInstance().minTimestamp = System.currentTimeMillis()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (castHelper != null) {
            // menu is forced non-null here, so a null menu throws when a cast helper exists.
            castHelper?.addMenuItems(menu!!)
        }
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Clears the shared LibraryPrefs and rating singletons so the next activity builds fresh
        // ones bound to its own context.
        isActivityVisible = false
        if (LibraryPrefs.instance != null)
            LibraryPrefs.instance = null
        if (hotchemi.android.rate.AppRate.singleton != null)
            hotchemi.android.rate.AppRate.singleton = null
        if (castHelper != null) {
            if (castHelper!!.listener != null) castHelper!!.listener = null
        }
        super.onDestroy()
    }

    /**
     * Non-back keys return false at once without calling super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            for (listener in backListeners) {
                if (listener.onBackPressed()) return true
            }
            // A back press with the sheet expanded only collapses it.
            if (getBottomSheet().state == BottomSheetBehavior.STATE_EXPANDED) {
                getBottomSheet().state = BottomSheetBehavior.STATE_COLLAPSED
                return true
            }
            // Pops one back stack entry when there is one and stops there.
            if (supportFragmentManager.popBackStackImmediate()) {
                return true
            }

            //return to the saved library tab when leaving settings
            if (currentTab == 2) {
                val bottomNavigationView = findCachedView(ViewIds.bottomNavigation) as BottomNavigationView
                bottomNavigationView.selectedItemId = libraryPrefs().getSelectedLibrary()
                return true
            }
            // Starts true; it becomes true again only when some network reports CONNECTED, and any
            // exception, including a null NetworkInfo, counts as connected.
            var isNetworkAvailable = true
            try {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                isNetworkAvailable = false
                for (network in connectivityManager.allNetworks) {
                    val networkInfo = connectivityManager.getNetworkInfo(network)
                    if (networkInfo!!.state == NetworkInfo.State.CONNECTED) {
                        isNetworkAvailable = true
                        break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                isNetworkAvailable = true
            }
            if (isNetworkAvailable) {
                if (!ratingShown) {
                    val layout = (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                            R.layout.lay_rating_title, null)
                    // Attaches the custom title layout and records this launch before the
                    // conditions are read.
                    val rater = hotchemi.android.rate.AppRate.with(this)
                    rater.view = layout
                    rater.monitor()
                    // The singleton read here is the one the monitor call above set up.
                    val appRate = hotchemi.android.rate.AppRate.singleton
                    // same conditions the rating library checks before it shows its dialog
                    val shouldShowDialog = if (!appRate.isDebug) {
                        // Example: with 5 launches recorded but an install only 60 seconds old,
                        // 60000 ms is below minMillisSinceInstall of 90000 ms, so no dialog
                        // appears.
                        app.util.Helpers.launchTimes(appRate.context)
                        appRate.isOverInstallDate()
                        appRate.isOverInstallDate()
                        app.util.Helpers.launchTimes(appRate.context)
                        appRate.context.getSharedPreferences("android_rate_pref_file", 0)
                                .getBoolean("android_rate_is_agree_show_dialog", true)
                                && app.util.Helpers.launchTimes(appRate.context) >= appRate.launchTimes && appRate.isOverInstallDate()
                                && appRate.isOverDate(appRate.context.getSharedPreferences("android_rate_pref_file", 0)
                                .getLong("android_rate_remind_interval", 0L), appRate.remindInterval)
                                && System.currentTimeMillis() - appRate.installDate > appRate.minMillisSinceInstall
                    } else {
                        // In debug mode the dialog is shown without checking any condition.
                        true
                    }
                    if (shouldShowDialog) {
                        val rate = hotchemi.android.rate.AppRate.singleton
                        // Building a dialog on a finishing activity would fail, so it is skipped
                        // then.
                        if (!isFinishing) {
                            val showNeutralButton = rate.showNeutralButton
                            val clickListener = rate.listener
                            val titleView = rate.view
                            val dialogBuilder = MaterialAlertDialogBuilder(this)
                            dialogBuilder.setMessage(R.string.rate_dialog_msg)
                            if (titleView != null) {
                                dialogBuilder.setCustomTitle(titleView)
                            }
                            dialogBuilder.setPositiveButton(R.string.rate_dialog_ok, hotchemi.android.rate.RateNowButtonListener(titleView, this, clickListener))
                            if (showNeutralButton) {
                                // Never added here, because onCreate set showNeutralButton to
                                // false.
                                dialogBuilder.setNeutralButton(R.string.rate_dialog_cancel, hotchemi.android.rate.LaterButtonListener(this, clickListener))
                            }
                            dialogBuilder.setNegativeButton(R.string.rate_dialog_no, hotchemi.android.rate.NeverButtonListener(this, clickListener))
                            dialogBuilder.create().show()
                        }
                    }
                    // Set even when no dialog was shown, so the conditions are checked only once
                    // per activity instance.
                    ratingShown = true
                }
            }
            // Example: back at 0 s sets the flag and returns false; back at 2 s exits; back at 4
            // s, after the 3 second reset, starts the cycle again.
            if (exitPending) return super.onKeyDown(keyCode, event)
            exitPending = true
            app.util.Helpers.delayed(3000L) { exitPending = false }
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // An open search consumes any menu item and only closes.
        if (isSearchOpen) {
            closeSearch()
            return true
        }
        val id = item.itemId
        if (id == R.id.action_playall) {
            try {
                val songsList = SongLoader.songsFromCursor(SongLoader.makeSongCursor(this, null,
                        null))
                // Random.nextInt throws on an empty song list; the catch leaves the queue
                // unchanged.
                MusicPlayerRemote.openQueue(songsList, Random.nextInt(songsList.size), true)
            } catch (e: Exception) {
            }
        } else if (id == R.id.action_search) {
            val intent = Intent(this, SearchActivity::class.java)
            val bundle = Bundle()
            // The current tab index tells SearchActivity which library to search.
            bundle.putInt("frg_tpe", currentTab)
            intent.putExtras(bundle)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivity(intent)
        } else if (id == R.id.action_shareapp) {
            try {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                // The share text appends the store link built from this app's package name.
                val shareBody = "${getString(R.string.share_app)} https://play.google.com/store/apps/details?id=${packageName}"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.video_player))
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareapp)))
            } catch (ex: ActivityNotFoundException) {
            } catch (e: Exception) {
            }
        }
        // Every item, handled or not, also reaches super.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // If the sheet is still expanded on resume, the navigation holder is moved down by its
        // full height 100 ms later, once layout has measured it.
        if (getBottomSheet().state == BottomSheetBehavior.STATE_EXPANDED) {
            app.util.Helpers.debug(this, "panel expanded ${findCachedView(ViewIds.bottomNavigationHolder)!!.translationY}")
            app.util.Helpers.delayed(100L) {
                findCachedView(ViewIds.bottomNavigationHolder)!!.translationY = findCachedView(ViewIds.bottomNavigationHolder)!!.height.toFloat()
                navigationStartY = 0f
            }
        }
        //count down to show ads
        val interDelay: Long = libraryPrefs().prefs.getLong("inter_delay", 300) * 1000
        val timeCurrent = System.currentTimeMillis()
        val timeDelta = timeCurrent - MyApplication.getInstance().minTimestamp
        // Example: created at time T and resumed at T plus 400 s with nothing playing, 400000 ms
        // exceeds 300000 ms, so the ad may show.
        if (timeDelta > interDelay && !MusicPlayerRemote.isPlaying()) {
            // Proceeds only when both application flags are false.
            if (!(MyApplication.getInstance().imageLoaderReady || MyApplication.getInstance().adsReady)) {
                if (interstitialAd != null) {
                    if (!MyApplication.getInstance().debugMode) {
                        if (interstitialAd!!.isLoaded) {
                            interstitialAd!!.show()
                            // Setting debug mode after the show blocks both this branch and the ad
                            // creation in onCreate from then on.
                            MyApplication.getInstance().debugMode = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cached view when present; a null entry is looked up again on each call, so views
     * missing from the layout are retried.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Builds the shared instance on first use with this activity as context; onDestroy nulls it so
     * a later activity builds its own.
     */
    private fun libraryPrefs(): LibraryPrefs {
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(this)
        }
        return LibraryPrefs.instance!!
    }

    companion object {
        /**
         * True from onCreate until onDestroy and held in a static field for code outside this
         * class.
         */
        @JvmField
        var isActivityVisible = false
    }
}
