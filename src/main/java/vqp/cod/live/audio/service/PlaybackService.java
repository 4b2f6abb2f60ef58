/*
 * Plays songs from an Android service: a queue of songs is opened one at a time through a media
 * player engine, and the following song is handed to it in advance for gapless changes. Track
 * changes, seeks, fades and audio-focus events are posted as messages to a handler on a dedicated
 * player thread, while queue saving runs on a separate background thread. Track and play-state
 * changes fan out through dispatchChange, which updates the notification, media session, saved
 * position, history and play counts, and through broadcasts that refresh three home-screen widgets
 * and emit stock-format music intents. onCreate must build the threads, engine, session and
 * notifier before anything posts work, and it posts the queue restore last; onDestroy stops
 * playback, quits both threads and releases the players.
 */
package vqp.cod.live.audio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import app.media.player.music.data.contract.MusicCountDao;
import app.media.player.music.data.contract.MusicHistoryDao;
import app.data.table.TableMusicCount;
import app.data.table.TableMusicHistory;
import app.audio.loader.SongLoader;
import app.filebrowser.model.Song;
import app.media.player.music.service.MediaPlayerEngine;
import app.media.player.music.service.MediaSessionCallback;
import app.media.player.music.service.PlayerState;
import app.media.player.music.service.engine.MediaEngine;
import app.media.player.music.service.notification.ClassicNotifier;
import app.media.player.music.service.notification.ModernNotifier;
import app.media.player.music.service.notification.Notifier;
import app.filebrowser.PreferenceUtils;
import app.media.player.timer.PlayTimer;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;


import vqp.cod.live.MyApplication;
import vqp.cod.live.R;
import vqp.cod.live.audio.appwidgets.WidgetLarge;
import vqp.cod.live.audio.appwidgets.WidgetMedium;
import vqp.cod.live.audio.appwidgets.WidgetSml;
import vqp.cod.live.db.AppDatabase;

public class PlaybackService extends PlayerState implements SharedPreferences.OnSharedPreferenceChangeListener, MediaEngine.Listener, SensorEventListener {
    public static final String TAG = PlaybackService.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; it is true while this service is registered as an
     * accelerometer listener and is set and cleared by updateShakeSensor and stopShakeSensor.
     */
    public static Boolean sensorActivated = false;

    // Playback broadcasts
    private static final String META_CHANGED = "vqp.cod.live.meta_changed";
    /**
     * These actions serve both as dispatchChange keys and as broadcast actions, and
     * broadcastMusicChange derives its stock-format actions by replacing the package prefix, so
     * changing a value also changes what outside receivers see.
     */
    private static final String QUEUE_CHANGED = "vqp.cod.live.queue_changed";
    private static final String PLAYSTATE_CHANGED = "vqp.cod.live.playstate_changed";
    private static final String SHUFFLEMODE_CHANGED = "vqp.cod.live.shuffle_changed";
    private static final String REPEATMODE_CHANGED = "vqp.cod.live.repeat_changed";
    /**
     * dispatchChange has no case for this action, so it only reaches broadcastChange and the
     * widgets.
     */
    private static final String MEDIA_STORE_CHANGED = "vqp.cod.live.mstore_changed";

    // Service commands
    private static final String CMD_PLAY = "vqp.cod.live.play";
    /**
     * onStartCommand maps this action to next(true), a forced skip that wraps to the start even
     * when the current song repeats.
     */
    private static final String CMD_FAST_FORWARD = "vqp.cod.live.skip";
    private static final String CMD_STOP = "vqp.cod.live.stop";
    private static final String CMD_STOP_SERVICE = "vqp.cod.live.stopservice";
    private static final String CMD_TOGGLEPAUSE = "vqp.cod.live.togglepause";
    private static final String CMD_PAUSE = "vqp.cod.live.pause";
    /**
     * Only sets stopAfterTrack; the stop happens later, when the player thread handles the end of
     * the current song.
     */
    private static final String CMD_STOP_PENDING = "vqp.cod.live.stopservicepending";
    private static final String CMD_REWIND = "vqp.cod.live.rewind";
    // The sleep timer's alarm actions: stop now, or stop when the current song ends
    public static final String ACTION_QUIT = CMD_STOP_SERVICE;
    public static final String ACTION_PENDING_QUIT = CMD_STOP_PENDING;

    /**
     * Repeat modes are persisted under "repeat_mod"; getNextIndex and previous treat any other
     * stored value like REPEAT_NONE through their default branch.
     */
    private static final int REPEAT_NONE = 0;
    private static final int REPEAT_ALL = 1;
    private static final int REPEAT_CURRENT = 2;

    /**
     * Shuffle modes are persisted under "shufle_mod" and only these two values are handled by
     * setShuffleMode.
     */
    private static final int SHUFFLE_NONE = 0;
    private static final int SHUFFLE_NORMAL = 1;

    // Player handler messages
    private static final int RELEASE_WAKELOCK = 0;
    /**
     * Message codes for PlaybackHandler only; SAVE_QUEUES shares value 0 with RELEASE_WAKELOCK but
     * goes to a different handler.
     */
    private static final int TRACK_ENDED = 1;
    private static final int TRACK_WENT_TO_NEXT = 2;
    private static final int MANAGE_TRACK = 3;
    private static final int FETCH_NEXT = 4;
    private static final int SEEK_TRACK = 5;
    private static final int FOCUS_CHANGE = 6;
    private static final int FADE_OUT = 7;
    private static final int FADE_IN = 8;
    private static final int RESTORE_QUEUES = 9;
    private static final int VOLUME_CHANGED = 10;

    // Queue handler messages
    private static final int SAVE_QUEUES = 0;

    /**
     * Returned by onBind so in-process clients can call getService and use this object directly.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Set by the stop-pending command; TRACK_ENDED and TRACK_WENT_TO_NEXT clear it and call
     * stopPlayback instead of advancing.
     */
    public boolean stopAfterTrack = false;

    /**
     * Created in onCreate on playerThread; every schedule method posts to it, so none of them may
     * run before onCreate.
     */
    public PlaybackHandler serviceHandler;
    public QueueHandler queueHandler;
    public Handler mainHandler;

    public MediaSessionCompat mediaSession;

    /**
     * Partial wake lock that is not reference counted, so repeated acquire calls do not stack and
     * a single release frees it.
     */
    public PowerManager.WakeLock wakeLock;
    public HandlerThread playerThread;
    public HandlerThread queueThread;
    /**
     * Always a MediaPlayerEngine in this class; many methods cast it without checking, and
     * onDestroy sets it to null.
     */
    public MediaEngine player; // current media player
    public Notifier notifier;
    public AudioManager audioManager;
    public int shuffleMode;
    public int repeatMode;

    /**
     * Set only after a transient focus loss paused a playing song; cleared by pause and after the
     * resume on focus gain.
     */
    public boolean resumeOnFocusGain;
    /**
     * Makes restoreQueue run its database read at most once per service instance.
     */
    public boolean queueLoaded;
    /**
     * playingQueue is the order actually played, possibly shuffled; originalQueue keeps the
     * unshuffled order that turning shuffle off copies back.
     */
    public List<Song> playingQueue = new ArrayList<>();
    public List<Song> originalQueue = new ArrayList<>();
    /**
     * -1 means no current song; getSong returns Song.EMPTY for any index outside the queue, so -1
     * is safe to look up.
     */
    public int currentIndex = -1;
    /**
     * Index of the song preloaded as the gapless next source; copied into currentIndex when the
     * engine reports it moved on.
     */
    public int nextIndex = -1;

    public ContentObserver storeObserver;
    public PositionUpdater positionUpdater;
    public final WidgetLarge largeWidget;
    public final WidgetMedium mediumWidget;
    public final WidgetSml smallWidget;
    public final PlayTimeTracker playTimeTracker = new PlayTimeTracker();

    /**
     * Guards registering and unregistering the noisy receiver so each happens only once per
     * registration.
     */
    public boolean receiverRegistered;
    public final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Set when restoreQueue loads a queue without announcing metadata, so the first successful
     * play dispatches META_CHANGED.
     */
    public boolean metaPending;

    public SensorManager sensorManager;

    /**
     * Starts near the gravity magnitude so the first reading of a phone at rest yields a delta
     * near zero instead of a false shake.
     */
    public double lastAcceleration = 9.8F;
    public double filteredAcceleration = 0.0;
    /**
     * Derived from the "key_shake_force" setting divided by ten, e.g. the default 70 gives a
     * threshold of 7.0.
     */
    public double shakeThreshold;
    public long lastShakeTime = 0;
    public String shakeAction;

    /**
     * Obtains the process-wide widget objects, creating each lazily under its class lock, so every
     * service instance drives the same three widget instances.
     */
    public PlaybackService() {
        WidgetLarge large;
        synchronized (WidgetLarge.class) {
            if (WidgetLarge.instance == null) {
                WidgetLarge.instance = new WidgetLarge();
            }
            large = WidgetLarge.instance;
        }
        largeWidget = large;
        WidgetMedium medium;
        synchronized (WidgetMedium.class) {
            if (WidgetMedium.instance == null) {
                WidgetMedium.instance = new WidgetMedium();
            }
            medium = WidgetMedium.instance;
        }
        mediumWidget = medium;
        WidgetSml small;
        synchronized (WidgetSml.class) {
            if (WidgetSml.instance == null) {
                WidgetSml.instance = new WidgetSml();
            }
            small = WidgetSml.instance;
        }
        smallWidget = small;
    }

    /**
     * {@link BroadcastReceiver} that listens for audio becoming noisy.
     */
    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Audio becoming noisy (for example headphones unplugged) pauses playback rather than
            // letting sound switch to the speaker.
            if (action != null && action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pause();
            }
        }
    };

    /**
     * Handles audio focus changes.
     */
    public final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Moves focus handling to the player thread; the focus code travels in arg1 and is
            // read by the FOCUS_CHANGE case.
            serviceHandler.obtainMessage(PlaybackService.FOCUS_CHANGE, focusChange, 0).sendToTarget();
        }
    };

    @Override
    public Song getCurrentSong() {
        // Yields Song.EMPTY when the queue is empty or currentIndex is -1, so callers test the id
        // instead of null.
        return getSong(currentIndex);
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();

    }

    @Override
    public void pause() {
        // Cleared first so a pause requested by the user is not undone when audio focus returns;
        // the transient-loss case sets it again after calling pause.
        resumeOnFocusGain = false;
        // Broadcasts only when something was actually playing, but the shake sensor is stopped in
        // every case.
        if (player.isPlaying()) {
            MediaPlayerEngine engine = (MediaPlayerEngine) player;
            try {
                engine.mediaPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
            dispatchChange(PLAYSTATE_CHANGED);
            broadcastChange(PLAYSTATE_CHANGED);
            broadcastMusicChange(PLAYSTATE_CHANGED);
        }
        stopShakeSensor();
    }

    @Override
    public void play() {
        synchronized (this) {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            // Focus must be granted before anything starts; on refusal a warning toast is shown
            // and the method returns without touching the player or the sensor.
            boolean got = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!got) {
                es.dmoral.toasty.Toasty.warning(this, getString(R.string.audio_foc_failed),
                        Toast.LENGTH_SHORT, true).show();
                return;
            }
            // Returning here also skips updateShakeSensor, so an extra play call on a playing song
            // changes nothing.
            if (player.isPlaying()) {
                return;
            }
            // An unprepared engine is opened through MANAGE_TRACK on the player thread, which
            // calls play again once openTrack succeeds.
            if (!((MediaPlayerEngine) player).prepared) {
                // Not prepared yet: open the track first
                scheduleTrack(currentIndex);
            } else {
                MediaPlayerEngine engine = (MediaPlayerEngine) player;
                try {
                    engine.mediaPlayer.start();
                } catch (IllegalStateException ignored) {
                }
                // The noisy receiver is registered on the first real start and stays registered
                // until onDestroy.
                if (!receiverRegistered) {
                    registerReceiver(noisyReceiver, noisyFilter);
                    receiverRegistered = true;
                }
                // Delivers the metadata that restoreQueue deferred, so notification, session,
                // history and counts catch up on first play.
                if (metaPending) {
                    dispatchChange(META_CHANGED);
                    metaPending = false;
                }
                dispatchChange(PLAYSTATE_CHANGED);
                broadcastChange(PLAYSTATE_CHANGED);
                broadcastMusicChange(PLAYSTATE_CHANGED);
                // Cancels any ducking in progress and ramps the handler volume back up from
                // wherever it stands.
                serviceHandler.removeMessages(FADE_OUT);
                serviceHandler.sendEmptyMessage(FADE_IN);
            }

            // Runs after both branches, so the sensor follows the current shake settings whenever
            // play gets this far.
            updateShakeSensor();
        }
    }

    @Override
    public int seek(int position) {
        synchronized (this) {
            try {
                // While casting, the remote receiver is sought as well; its failure is only logged
                // and the local seek still runs.
                if (casting && remoteClient != null) {
                    remoteClient.seek(position);
                    remoteCommandSent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the requested position on success, -1 if the player is in an illegal state,
            // and -1 for any other exception as well.
            try {
                MediaPlayerEngine engine = (MediaPlayerEngine) player;
                int result = position;
                try {
                    engine.mediaPlayer.seekTo(position);
                } catch (IllegalStateException e) {
                    result = -1;
                }
                // Pushes fresh metadata and playback state to the session and restarts the 500 ms
                // timer that saves the position.
                positionUpdater.refresh();
                return result;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    @Override
    public void updateNotification(boolean fromMedia) {
        if (notifier != null) {
            // On Android O and later the first media-button start goes to the foreground
            // immediately even without a song; otherwise the notifier is only used when the
            // current song id is not -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mediaButtonHandled && fromMedia) {
                notifier.setForeground(fromMedia);
            } else if (getCurrentSong().id != -1) {
                notifier.setForeground(fromMedia);
            }
        }

    }

    /**
     * Order: pause, remove the notification, close the audio effect session, give up focus, then
     * stop the service; onDestroy calls this again as part of teardown.
     */
    public final void stopPlayback() {
        pause();
        notifier.cancel();

        // Tells equalizer apps that the session bound to this engine's audio session id has ended.
        Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MediaPlayerEngine)player).getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        sendBroadcast(intent);

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        audioManager.abandonAudioFocus(focusListener);
        stopSelf();
    }

    /**
     * Retrieve previous queue
     */
    public final synchronized void restoreQueue() {
        // Loads only on the first call and only into an empty queue; queueLoaded is set afterwards
        // either way, so a rejected saved queue is not read again.
        if (!queueLoaded && playingQueue.isEmpty()) {
            List<Song> queue = SongLoader.songsFromCursor(AppDatabase.getInstance(this).playingQueueDao().getQueueCursor());
            List<Song> orgQueue = SongLoader.songsFromCursor(AppDatabase.getInstance(this).playingQueueOrgDao().getQueueCursor());
            // Restore last position from shared preferences
            int position = PreferenceManager.getDefaultSharedPreferences(this).getInt("position", -1);
            int posPos = PreferenceManager.getDefaultSharedPreferences(this).getInt("pos_in_track", -1);
            // Both saved lists must be non-empty and of equal size and a saved index must exist;
            // e.g. 12 and 12 songs with position 3 restore, while 12 and 11 are discarded.
            if (queue.size() > 0 && queue.size() == orgQueue.size() && position != -1) {
                originalQueue = orgQueue;
                playingQueue = queue;
                currentIndex = position;
                // Prepares the saved song without playing it, posts gapless preparation, and seeks
                // to the saved offset only when it is above zero.
                loadCurrentSong();
                scheduleNext();
                // Restore last seek position from shared preferences
                if (posPos > 0) {
                    seek(posPos);
                }
                // Metadata dispatch waits for the first play, but the broadcasts go out now so
                // widgets show the restored song.
                metaPending = true;
                broadcastChange(META_CHANGED);
                broadcastChange(QUEUE_CHANGED);
            }
        }
        // The restore runs both from the RESTORE_QUEUES message and from onStartCommand; this flag
        // plus synchronization keep it to one load.
        queueLoaded = true;
    }

    public final void savePosition() {
        // Stores -1 when the engine is not prepared, because getPosition returns -1 in that case.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("pos_in_track", getPosition()).apply();
    }

    /**
     * Becomes true after the first media-button start on Android O and later, so only that start
     * forces the early foreground notification.
     */
    public boolean mediaButtonHandled = false;

    /**
     * Dispatches a playback event to any interested parties
     *
     * @param what The broadcast
     */
    public final void dispatchChange(String what) {
        // Only META_CHANGED, PLAYSTATE_CHANGED and QUEUE_CHANGED have cases; the shuffle, repeat
        // and media store actions pass through without effect here.
        switch (what) {
            case META_CHANGED:
                // The first metadata change after casting starts only marks now-playing as sent;
                // later ones mark the remote side unsynced before sending again.
                if (casting) {
                    if (!nowPlayingSent) {
                        nowPlayingSent = true;
                    } else {
                        remoteSynced = false;
                    }
                    sendNowPlaying();
                }
                updateNotification(false);
                updateMetadata();
                // Saves both the queue index and the in-track offset so restoreQueue can resume
                // the same place after a restart.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("position", currentIndex).apply();
                savePosition();

                Song song = getCurrentSong();

                // history
                try {
                    // History is only written for real songs; any database failure is logged and
                    // the rest of the metadata handling continues.
                    if ((song.id != -1)) {
                        TableMusicHistory model = new TableMusicHistory(song.id, System.currentTimeMillis(), 0);
                        AppDatabase.getInstance(this).musicHistoryDao().insert(model);

                        // keep only the latest 2000 entries
                        MusicHistoryDao dao = AppDatabase.getInstance(this).musicHistoryDao();
                        Cursor historyTimes = dao.getPlayTimes();

                        // Trims to the latest 2000 entries: with 2005 rows it reads the time at
                        // row 5 and deletes entries before that time.
                        if (historyTimes != null && historyTimes.getCount() > 2000) {
                            historyTimes.moveToPosition(historyTimes.getCount() - 2000);
                            long cutoff = historyTimes.getLong(0);
                            dao.deleteHistoryBefore(cutoff);
                        }
                        if (historyTimes != null) {
                            historyTimes.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // count the previous song as played only if more than half of it was heard
                if (playTimeTracker.currentSong.duration * 0.5 < playTimeTracker.timer.elapsedTime()) {
                    // Reached only when the song being left was heard for more than half its
                    // length, e.g. 130000 ms of a 240000 ms song; it runs before the tracker
                    // switches to the new song, so it scores the previous one.
                    long songId = playTimeTracker.currentSong.id;
                    if (songId != -1) {
                        MusicCountDao dao = AppDatabase.getInstance(this).musicCountDao();
                        Cursor cursor = dao.getCount(songId);
                        TableMusicCount model;
                        if (cursor != null && cursor.moveToFirst()) {
                            int playCount = cursor.getInt(cursor.getColumnIndex("play_count"));
                            playCount = playCount + 1;
                            // The stored count saturates at 10, so 9 becomes 10 and 10 stays 10.
                            if (playCount > 10) {
                                playCount = 10;
                            }
                            model = new TableMusicCount(songId, playCount, System.currentTimeMillis());
                            dao.insert(model);
                        } else {
                            model = new TableMusicCount(songId, 1, System.currentTimeMillis());
                            dao.insert(model);

                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // Applies the same 2000-entry trim to the play count table as to the
                        // history table.
                        Cursor countTimes = dao.getPlayTimes();
                        if (countTimes != null && countTimes.getCount() > 2000) {
                            countTimes.moveToPosition(countTimes.getCount() - 2000);
                            long cutoff = countTimes.getLong(0);
                            dao.deleteBefore(cutoff);
                        }
                        if (countTimes != null) {
                            countTimes.close();
                        }
                    }
                }
                // Resets the timer and starts tracking the new song; the timer stays stopped until
                // a PLAYSTATE_CHANGED with playing set starts it.
                PlayTimeTracker tracker = playTimeTracker;
                synchronized (tracker) {
                    PlayTimer timer = tracker.timer;
                    synchronized (timer) {
                        timer.startTime = 0L;
                        timer.playedTime = 0L;
                        timer.running = false;
                    }
                    tracker.currentSong = song;
                }
                break;

            case PLAYSTATE_CHANGED:
                // Refreshes the notification and session state before saving, so outside controls
                // match the engine.
                updateNotification(false);
                updatePlaybackState();
                final boolean playing = isPlaying();
                // A paused song with a positive offset has its position saved; a position of 0 or
                // -1 is not written here.
                if (!playing && getPosition() > 0) {
                    savePosition();
                }
                if (playing) {
                    // A cast session that started while paused sends now-playing on the first
                    // actual play.
                    if (casting && !nowPlayingSent) {
                        nowPlayingSent = true;
                        sendNowPlaying();
                    }
                    try {
                        // The remote receiver mirrors play and pause only when casting is enabled,
                        // loaded, active and has both a URI and a client; errors are just logged.
                        if (!castDisabled && castLoaded && casting && currentUri != null && remoteClient != null) {
                            remoteClient.play();
                            remoteCommandSent();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (!castDisabled && castLoaded && casting && currentUri != null && remoteClient != null) {
                            remoteClient.pause();
                            remoteCommandSent();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Accumulates listened time across pauses, which the half-duration check uses on
                // the next metadata change.
                playTimeTracker.setTimerRunning(playing);
                break;

            case QUEUE_CHANGED:
                updateMetadata();
                // Debounces saving: a burst of queue changes within 600 ms produces one write on
                // the queue thread.
                queueHandler.removeMessages(SAVE_QUEUES);
                queueHandler.sendEmptyMessageDelayed(SAVE_QUEUES, 600);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("position", currentIndex).apply();
                savePosition();
                // A non-empty queue gets its gapless next song re-prepared because indices may
                // have shifted; an empty one loses its notification.
                if (playingQueue.size() > 0) {
                    scheduleNext();
                } else {
                    notifier.cancel();
                }
                break;
        }
    }

    public final void broadcastChange(String what) {
        // Sends the plain action and then refreshes each widget with the same action.
        sendBroadcast(new Intent(what));
        largeWidget.refreshOnPlaybackChange(this, what);
        mediumWidget.refreshOnPlaybackChange(this, what);
        smallWidget.refreshOnPlaybackChange(this, what);
        smallWidget.refreshOnPlaybackChange(this, what);

    }


    /**
     * Sends the current track state in the stock music player's broadcast format.
     */
    public final void broadcastMusicChange(String what) {
        // Rewrites the action to the stock player format, e.g. "vqp.cod.live.playstate_changed"
        // becomes "com.android.music.playstate_changed".
        Intent musicIntent = new Intent(what.replace("vqp.cod.live", "com.android.music"));
        Song song = getCurrentSong();
        musicIntent.putExtra("id", song.id);
        musicIntent.putExtra("artist", song.artist);
        musicIntent.putExtra("album", song.album);
        musicIntent.putExtra("track", song.title);
        musicIntent.putExtra("duration", song.duration);

        // Position is -1 while the engine is unprepared, since it comes from getPosition.
        musicIntent.putExtra("position", (long) getPosition());
        musicIntent.putExtra("playing", isPlaying());
        musicIntent.putExtra("scrobbling_source", "vqp.cod.live");

        // Sticky, so a receiver registered later still gets the last track state.
        sendStickyBroadcast(musicIntent);
    }

    // schedule: Move to next track
    public void scheduleTrack(final int index) {
        // Dropping any pending MANAGE_TRACK means a burst of skips opens only the last requested
        // index.
        serviceHandler.removeMessages(MANAGE_TRACK);
        serviceHandler.obtainMessage(MANAGE_TRACK, index, 0).sendToTarget();
    }

    // schedule: gapless player load
    public final void scheduleNext() {
        // Coalesces gapless preparation requests into one pending FETCH_NEXT.
        serviceHandler.removeMessages(FETCH_NEXT);
        serviceHandler.obtainMessage(FETCH_NEXT).sendToTarget();
    }

    /**
     * SEEK_TRACK hands this value to openTrack, which treats it as a queue index.
     */
    public void scheduleSeek(final int position) {
        serviceHandler.removeMessages(SEEK_TRACK);
        serviceHandler.obtainMessage(SEEK_TRACK, position, 0).sendToTarget();
    }

    /**
     * Shows a toast for the three known modes but stores any value given, including unknown ones.
     */
    public void setRepeatMode(final int newRepeatMode) {
        switch (newRepeatMode) {
            case REPEAT_NONE:
                es.dmoral.toasty.Toasty.success(this, getString(R.string.repeat_off), Toast.LENGTH_SHORT, true).show();
                break;
            case REPEAT_ALL:
                es.dmoral.toasty.Toasty.success(this, getString(R.string.repeat_all), Toast.LENGTH_SHORT, true).show();
                break;
            case REPEAT_CURRENT:
                es.dmoral.toasty.Toasty.success(this, getString(R.string.repeat_single), Toast.LENGTH_SHORT, true).show();
                break;
        }

        repeatMode = newRepeatMode;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("repeat_mod", newRepeatMode).apply();
        // The preloaded next song depends on the repeat mode, so it is re-prepared after the
        // change.
        scheduleNext();
        dispatchChange(REPEATMODE_CHANGED);
        broadcastChange(REPEATMODE_CHANGED);
    }

    public void setShuffleMode(final int shuffleMode) {
        // Persisted before the switch, so an unknown value is stored even though the queue is left
        // unchanged.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("shufle_mod", shuffleMode).apply();
        switch (shuffleMode) {
            case SHUFFLE_NONE:
                es.dmoral.toasty.Toasty.success(this, getString(R.string.shuffle_off), Toast.LENGTH_SHORT, true).show();
                this.shuffleMode = shuffleMode;
                // Copies the original order back and finds the current song by id; if it is
                // missing the index stays 0, and with duplicates the last match wins, e.g. ids [5,
                // 9, 5] with current id 5 give index 2.
                int pos = 0;
                int songId = getCurrentSong().id;
                playingQueue = new ArrayList<>(originalQueue);
                for (Song song : playingQueue) {
                    if (song.id == songId) {
                        pos = playingQueue.indexOf(song);
                    }
                }
                currentIndex = pos;
                break;
            case SHUFFLE_NORMAL:
                es.dmoral.toasty.Toasty.success(this, getString(R.string.shuffle_on), Toast.LENGTH_SHORT, true).show();
                this.shuffleMode = shuffleMode;
                // Shuffles the playing queue in place and sets the index to 0, leaving
                // originalQueue as it was for a later shuffle-off.
                app.util.PlayerHelpers.shuffleQueue(playingQueue, currentIndex);
                currentIndex = 0;
                break;
        }
        // The queue change is what saves both lists, persists the index and re-prepares the
        // gapless next song.
        dispatchChange(SHUFFLEMODE_CHANGED);
        broadcastChange(SHUFFLEMODE_CHANGED);
        dispatchChange(QUEUE_CHANGED);
        broadcastChange(QUEUE_CHANGED);
        broadcastMusicChange(QUEUE_CHANGED);
    }

    /**
     * Stops listening for accelerometer values
     */
    public final void stopShakeSensor() {
        // The manager is kept after unregistering so updateShakeSensor can register again without
        // fetching it.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorActivated = false;
            System.out.println("initAccelarometer sensoractivated " + sensorActivated);

        }
    }

    /**
     * Updates the metadata/artwork to the new song.
     */
    public final void updateMetadata() {
        final Song song = getCurrentSong();
        // With no real song the session metadata is cleared so lock-screen controls show nothing
        // stale.
        if (song.id == -1) {
            mediaSession.setMetadata(null);
            return;
        }

        final MediaMetadataCompat.Builder builder;
        builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, song.artist);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.album);
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.duration);
        // The queue index is zero-based while the track number is one-based.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, currentIndex + 1);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, song.year);
        // The art key starts empty; when lock-screen art is enabled, no metadata is set at all
        // until the bitmap load finishes.
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null); // no album art until it is loaded in the background
        builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playingQueue.size());

        // Album art for the lock screen, loaded in the background
        if (PreferenceUtils.getInstance(this).prefs.getBoolean("albumart_in_lockscrn", true)) {
            Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp;
                    // Load the Album cover bitmap

                    bmp = ImageLoader.getInstance().loadImageSync(app.util.PlayerHelpers.albumArtUri(song.albumId).toString());
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp);
                    mediaSession.setMetadata(builder.build());
                }

            };
            // The runnable runs on mainHandler, so the synchronous image load blocks that thread
            // until it returns, and only then is the metadata set.
            mainHandler.post(runnable);
        } else {
            mediaSession.setMetadata(builder.build());
        }
    }

    /**
     * Reports only playing or paused, at normal speed, stamped with elapsedRealtime so controllers
     * can extrapolate the position; the allowed actions never change.
     */
    public final void updatePlaybackState() {
        int currentState;
        if (isPlaying()) {
            currentState = PlaybackStateCompat.STATE_PLAYING;
        } else {
            currentState = PlaybackStateCompat.STATE_PAUSED;
        }

        // getPosition may be -1 here when the engine is unprepared.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(currentState, getPosition(), 1.0F,
                SystemClock.elapsedRealtime()).setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
    }

    /**
     * Service stub
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service itself, so a bound client shares all its state.
         */
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    /**
     * Bounds check keeps every caller away from IndexOutOfBoundsException, including index -1 and
     * an empty queue.
     */
    public Song getSong(int index) {
        if (index >= 0 && index < playingQueue.size()) {
            return playingQueue.get(index);
        } else {
            return Song.EMPTY;
        }
    }

    /**
     * With 5 songs at index 4: REPEAT_ALL gives 0, REPEAT_CURRENT gives 0 when forced and 4
     * otherwise, REPEAT_NONE gives 4; at index 2 they give 3, 3 or 2, and 3.
     */
    public int getNextIndex(boolean forceNext) {
        int nextPos = currentIndex + 1;
        switch (repeatMode) {
            case REPEAT_ALL:
                if (isLastTrack()) {
                    nextPos = 0;
                }
                break;
            case REPEAT_CURRENT:
                if (forceNext) {
                    if (isLastTrack()) {
                        nextPos = 0;
                    }
                } else {
                    nextPos -= 1;
                }
                break;
            default:
            case REPEAT_NONE:
                if (isLastTrack()) {
                    nextPos -= 1;
                }
                break;
        }
        return nextPos;
    }

    // Hands the following track to the gapless player
    public final boolean prepareNextTrack() {
        // Uses the unforced next index, so REPEAT_CURRENT preloads the same song again; nextIndex
        // changes only when setting the source succeeds.
        synchronized (this) {
            // Find the position of the next track
            int futurePosition;
            try {
                futurePosition = getNextIndex(false);
                ((MediaPlayerEngine) player).setNextSource(songUri(getSong(futurePosition)));
                nextIndex = futurePosition;
                return true;
            } catch (Exception exception) {
                return false;
            }
        }
    }

    /**
     * Marks the engine unprepared before preparing so nothing uses it half-loaded; any exception
     * counts as not prepared.
     */
    public final boolean loadCurrentSong() {
        boolean prepared = false;
        synchronized (this) {
            try {
                final String media = songUri(getCurrentSong());
                MediaPlayerEngine engine = (MediaPlayerEngine) player;
                engine.prepared = false;
                engine.prepared = engine.prepareSource(engine.mediaPlayer, media);
                if (engine.prepared) {
                    // Clears a preloaded next source left over from the previous song; openTrack
                    // sets the new one afterwards.
                    engine.setNextSource(null);
                }

                prepared = engine.prepared;
            } catch (Exception e) {
                prepared = false;
            }
            return prepared;
        }
    }

    /**
     * Synchronized on the service like play, seek and the other loaders, so these engine
     * operations do not interleave.
     */
    public final boolean openTrack(final int index) {
        boolean prepared = false;
        synchronized (this) {
            // The index changes even if preparation fails, and metadata is announced either way so
            // the UI shows the song that failed.
            currentIndex = index;
            prepared = loadCurrentSong();
            if (prepared) {
                prepareNextTrack();
            }

            // Announcing here also clears metaPending, so a later play does not dispatch the same
            // metadata twice.
            dispatchChange(META_CHANGED);
            broadcastChange(META_CHANGED);
            broadcastMusicChange(META_CHANGED);
            metaPending = false;
        }
        return prepared;
    }

    /**
     * Forced skips come from commands and shakes; the unforced form is used after a song ends
     * naturally.
     */
    public void next(boolean forceNext) {
        scheduleTrack(getNextIndex(forceNext));
    }

    /**
     * With 5 songs at index 0: REPEAT_ALL gives 4, REPEAT_CURRENT gives 4 when forced and 0
     * otherwise, REPEAT_NONE stays at 0.
     */
    public void previous(boolean forceNext) {
        int previousPosition = currentIndex - 1;
        switch (repeatMode) {
            case REPEAT_ALL:
                if (previousPosition < 0) {
                    previousPosition = playingQueue.size() - 1;
                }
                break;
            case REPEAT_CURRENT:
                if (forceNext) {
                    if (previousPosition < 0) {
                        previousPosition = playingQueue.size() - 1;
                    }
                } else {
                    previousPosition += 1;
                }
                break;
            default:
            case REPEAT_NONE:
                if (previousPosition < 0) {
                    previousPosition = 0;
                }
                break;
        }
        scheduleTrack(previousPosition);
    }

    /**
     * Returns 0 with no player, -1 when unprepared or when the engine throws, and otherwise the
     * position in milliseconds.
     */
    public int getPosition() {
        if (player != null) {
            MediaPlayerEngine engine = (MediaPlayerEngine) player;
            int position = -1;
            if (engine.prepared) {
                try {
                    position = engine.mediaPlayer.getCurrentPosition();
                } catch (Exception ignored) {
                }
            }
            return position;
        }
        return 0;
    }


    /**
     * An empty queue with currentIndex -1 also counts as the last track, since 0 - 1 equals -1.
     */
    public final boolean isLastTrack() {
        return currentIndex == playingQueue.size() - 1;
    }

    /**
     * The engine's reports go to the player thread. The wake lock keeps the device awake until
     * the next song has started.
     */
    @Override
    public void onTrackEnded() {
        // Holds the CPU for at most 30 seconds while the player thread moves on; RELEASE_WAKELOCK
        // usually frees it sooner.
        wakeLock.acquire(30000);
        serviceHandler.sendEmptyMessage(TRACK_ENDED);
    }

    @Override
    public void onTrackWentToNext() {
        // Same wake-lock pattern as onTrackEnded, for the engine's switch to the preloaded song.
        wakeLock.acquire(30000);
        serviceHandler.sendEmptyMessage(TRACK_WENT_TO_NEXT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cast sessions bind to the running service.
        app.media.cast.AppSettings.playerState = this;
        // The service's class name serves as the wake lock tag.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.setReferenceCounted(false);

        // All playback messages run one at a time on this thread, which keeps track changes
        // serialized.
        playerThread = new HandlerThread("playerhandler");
        playerThread.start();

        // The handler exists before the engine, whose end-of-track callbacks post to it.
        serviceHandler = new PlaybackHandler(this, playerThread.getLooper());
        player = new MediaPlayerEngine(this);
        ((MediaPlayerEngine)player).listener = this;

        // The session callback receives media buttons and transport controls once setActive is
        // called at the end of onCreate.
        mediaSession = new MediaSessionCompat(getApplicationContext(), getPackageName(), null, null);
        mediaSession.setCallback(new MediaSessionCallback(this));
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Queue saves run at background priority so database writes do not compete with playback.
        queueThread = new HandlerThread("queuehandler", Process.THREAD_PRIORITY_BACKGROUND);
        queueThread.start();

        queueHandler = new QueueHandler(this, queueThread.getLooper());
        // Created on the thread running onCreate, which is the main thread, so its posts run
        // there.
        mainHandler = new Handler();

        // The widgets' update requests come from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(widgetReceiver, new IntentFilter("vqp.cod.live.updatewidget"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(widgetReceiver, new IntentFilter("vqp.cod.live.updatewidget"));
        }
        // The notifier must exist before the dispatches below, since updateNotification and
        // stopPlayback use it.
        createNotifier();

        // Both objects post to serviceHandler, so media store refreshes and position saves run on
        // the player thread.
        storeObserver = new MediaStoreObserver(serviceHandler);

        positionUpdater = new PositionUpdater(serviceHandler);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, true, storeObserver);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, storeObserver);
        // Setting changes arrive in onSharedPreferenceChanged from here on.
        PreferenceUtils.getInstance(this).prefs.registerOnSharedPreferenceChangeListener(this);

        // Restores the saved modes, defaulting to no shuffle and no repeat.
        shuffleMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("shufle_mod", SHUFFLE_NONE);
        repeatMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("repeat_mod", REPEAT_NONE);

        // These dispatches have no case in dispatchChange; the broadcasts make the widgets show
        // the loaded modes.
        dispatchChange(SHUFFLEMODE_CHANGED);
        broadcastChange(SHUFFLEMODE_CHANGED);
        dispatchChange(REPEATMODE_CHANGED);
        broadcastChange(REPEATMODE_CHANGED);

        // Posting the restore moves the database read off the thread that runs onCreate; removing
        // first avoids a second queued restore.
        serviceHandler.removeMessages(RESTORE_QUEUES);
        serviceHandler.sendEmptyMessage(RESTORE_QUEUES);
        mediaSession.setActive(true);
        sendBroadcast(new Intent("mus_service_created"));
    }

    @Override
    public void onDestroy() {
        // Unregisters in the opposite direction of onCreate's setup before stopping playback.
        unregisterReceiver(widgetReceiver);
        if (receiverRegistered) {
            unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
        getContentResolver().unregisterContentObserver(storeObserver);
        PreferenceUtils.getInstance(this).prefs.unregisterOnSharedPreferenceChangeListener(this);
        stopShakeSensor();
        mediaSession.setActive(false);
        // Runs while the engine still exists, because stopPlayback reads its audio session id.
        stopPlayback();
        try {
            // Pending messages are dropped before each thread quits, so no queued track change
            // runs against a released player.
            serviceHandler.removeCallbacksAndMessages(null);

            playerThread.quitSafely();
            queueHandler.removeCallbacksAndMessages(null);

            queueThread.quitSafely();

            MediaPlayerEngine engine = (MediaPlayerEngine) player;
            try {
                // Reset and release are tried separately so a failed reset still releases both the
                // current and the preloaded players.
                engine.mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                engine.prepared = false;
                engine.mediaPlayer.release();
                MediaPlayer nextPlayer = engine.nextMediaPlayer;
                if (nextPlayer != null) {
                    nextPlayer.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Nulling the player makes isPlaying report false and getPosition return 0 for any
            // later caller.
            player = null;
            mediaSession.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Frees the CPU lock even if a 30-second hold from a track end is still active.
        wakeLock.release();
        app.media.cast.AppSettings.playerState = null;
        sendBroadcast(new Intent("mus_service_destroyed"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action is ignored, and the service is not started
        // sticky.
        if (intent != null && intent.getAction() != null) {
            boolean fromMediaButton = intent.getBooleanExtra("mbr_btn", false);
            // The first media-button start on Android O and later must reach the foreground
            // quickly, so the notification is posted before the queue loads.
            if (!mediaButtonHandled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fromMediaButton) {
                updateNotification(true);
                mediaButtonHandled = true;
            }
            // The queue is restored first so each command acts on the saved songs even when it
            // arrives before RESTORE_QUEUES runs.
            restoreQueue();
            switch (intent.getAction()) {
                // auto stop after track end
                case CMD_STOP_PENDING:
                    // Stopping waits for the end of the current song, handled in TRACK_ENDED or
                    // TRACK_WENT_TO_NEXT.
                    stopAfterTrack = true;
                    break;
                case CMD_TOGGLEPAUSE:
                    if (isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                    break;
                case CMD_PLAY:
                    play();
                    break;
                case CMD_PAUSE:
                    pause();
                    break;

                case CMD_FAST_FORWARD:
                    next(true);
                    break;

                case CMD_REWIND:
                    // Past 5 seconds rewind restarts the song; e.g. at 7000 ms it seeks to 0,
                    // while at 3000 ms it goes to the previous song.
                    if (getPosition() > 5000) {
                        seek(0);
                    } else {
                        previous(true);
                    }
                    break;
                case CMD_STOP:
                case CMD_STOP_SERVICE:
                    // A pending stop-after-track is cancelled because playback stops right away.
                    stopAfterTrack = false;
                    stopPlayback();
                    break;
                default:
                    break;
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A cleared store reports a null key.
        if (key == null) {
            return;
        }
        // Keys not listed are ignored.
        switch (key) {
            case "color_notifcn": // Notification Color and Colored Setting
                updateNotification(false);
                break;
            case "blurred=_art": // Blur Amount Background
            case "albumart_in_lockscrn": // Background Album Art Setting
                updateMetadata();
                break;
            case "gapless_playback":
                // Turning gapless on re-prepares the next song; turning it off removes the
                // preloaded source.
                if (prefs.getBoolean(key, false)) {
                    scheduleNext();
                } else {
                    ((MediaPlayerEngine)player).setNextSource(null);
                }
                break;
            case "key_shake_action":
            case "key_shake_toggle":
                updateShakeSensor();
                break;
            case "balance_level":
                synchronized (this) {
                    MyApplication settings = MyApplication.getInstance();
                    float balance = PreferenceUtils.getInstance(settings).prefs.getFloat("balance_level", 0.5F);
                }
                // The VOLUME_CHANGED handler calls setVolume, which reads the app volume and
                // balance again.
                serviceHandler.sendEmptyMessage(PlaybackService.VOLUME_CHANGED);
                break;
            case "classic_notifcn":
                // Switching the notification style rebuilds the notifier, shows it, and then falls
                // through to reapply the volume.
                createNotifier();
                updateNotification(false);
                // falls through
            case "app_volume":
                synchronized (this) {
                    MyApplication settings = MyApplication.getInstance();
                    float balance = PreferenceUtils.getInstance(settings).prefs.getFloat("app_volume", 1);
                }
                serviceHandler.sendEmptyMessage(PlaybackService.VOLUME_CHANGED);
                break;
            case "key_shake_force":
                // Recomputes the threshold from the new force, e.g. 50 becomes 5.0.
                shakeThreshold = PreferenceUtils.getInstance(this).prefs.getInt("key_shake_force", 70);
                shakeThreshold = (float) shakeThreshold / 10.0f;
                break;
        }

    }

    /**
     * Refreshes the widget named in the update request.
     */
    public final BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra names which widget to refresh and for which ids; an unrecognised name does
            // nothing.
            String receiverName = intent.getStringExtra("vqp.cod.livewidget_name");
            int[] idArray = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            PlaybackService service = PlaybackService.this;
            switch (receiverName) {
                case "wid_sml":
                    service.smallWidget.refreshWidgets(service, idArray);
                    break;
                case "wid_medium":
                    service.mediumWidget.refreshWidgets(service, idArray);
                    break;
                case "appwidget":
                    service.largeWidget.refreshWidgets(service, idArray);
                    break;
            }
        }
    };

    /**
     * Picks the modern notifier on Android N and later unless the classic setting is on; the
     * classic one is used otherwise.
     */
    public void createNotifier() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !PreferenceUtils.getInstance(this).prefs.getBoolean("classic_notifcn", false)) {
            notifier = new ModernNotifier();
        } else {
            notifier = new ClassicNotifier();
        }
        Notifier current = notifier;
        synchronized (current) {
            current.service = this;
            NotificationManager manager = current.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once, at low importance with no lights or vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("music_chanel") == null) {
                NotificationChannel channel = new NotificationChannel("music_chanel",
                        current.service.getString(R.string.music_chanel), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(current.service.getString(R.string.chanel_desc));
                channel.enableLights(false);
                channel.enableVibration(false);
                current.notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static String songUri(Song song) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id)
                .toString();
    }

    @Override
    public void setVolume(float left, float right) {
        // While casting the local volume is left as it is. Example: input 1.0, app volume 0.8,
        // balance 0.25 gives left 0.8 and right 0.4; balance 0.5 leaves both at 0.8.
        if (!casting && player != null) {
            MediaPlayerEngine engine = (MediaPlayerEngine) player;
            // The app volume scales both sides; the balance (0 left, 0.5 centre, 1 right) turns
            // one side down.
            SharedPreferences prefs = PreferenceUtils.getInstance(this).prefs;
            float appVolume = prefs.getFloat("app_volume", 1), balance = prefs.getFloat("balance_level", 0.5F);
            // min caps each side at full, so only the side away from the balance is reduced.
            left *= appVolume * Math.min(1, 2 - 2 * balance);
            right *= appVolume * Math.min(1, 2 * balance);
            try {
                engine.mediaPlayer.setVolume(left, right);
                engine.leftVolume = left;
                engine.rightVolume = right;
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Reads the shake settings, then registers or unregisters the accelerometer listener; any
     * failure is only logged.
     */
    public final void updateShakeSensor() {
        try {
            PreferenceUtils settings = PreferenceUtils.getInstance(this);
            boolean shakeToggle = settings.prefs.getBoolean("key_shake_toggle", false);
            // With the toggle off the action falls back to "Ne", but the listener is then
            // unregistered below.
            shakeAction = shakeToggle ? settings.prefs.getString("key_shake_action", "Ne") : "Ne";

            int force = PreferenceUtils.getInstance(this).prefs.getInt("key_shake_force", 70);
            shakeThreshold = force / 10.0f;

            boolean shakeToggle2 = PreferenceUtils.getInstance(this).prefs.getBoolean("key_shake_toggle", false);
            // Registers only when the toggle is on and the action is not "No".
            if (shakeToggle2 && !shakeAction.equals("No")) {
                // The manager is fetched once and reused for later registrations.
                if (sensorManager == null && !sensorActivated) {
                    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                }
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
                sensorActivated = true;
            } else if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorActivated = false;
            }
            System.out.println("initAccelarometer sensoractivated " + sensorActivated + ",ActionafterShake =" + shakeAction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events are used; their three axes give the overall acceleration.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // A sudden jump from 9.8 to 20 gives a delta of 10.2; the filtered value keeps 90% of
            // its previous value plus the delta, so it exceeds the default threshold of 7.0.
            double acceleration = Math.sqrt(z * z + (y * y + x * x));
            double delta = acceleration - lastAcceleration;
            lastAcceleration = acceleration;

            // Low-pass filter the delta value to eliminate high frequency changes as they could give "false positive" results.
            filteredAcceleration = filteredAcceleration * 0.9f + delta;

            // Only strong upward swings in the filtered value count as shakes.
            if (filteredAcceleration > shakeThreshold) {
                // Ignore shakes within a second of the previous one.
                long currentTime = SystemClock.elapsedRealtime();
                // A shake within 1000 ms of the last accepted one is ignored, so one shake does
                // not trigger repeatedly.
                if (currentTime - lastShakeTime > 1000) {
                    lastShakeTime = currentTime;
                    // "Pa" pauses, "Ne" skips forward and "Pr" goes back, both forced; "No" does
                    // nothing and any other value is only logged.
                    switch (shakeAction) {
                        case "Pa":
                            pause();
                            break;
                        case "Ne":
                            next(true);
                            break;
                        case "Pr":
                            previous(true);
                            break;
                        case "No":
                            break;
                        default:
                            System.out.println("unknown action" + shakeAction);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Accuracy changes do not affect shake detection.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Refreshes the session metadata and playback state, then saves the position and
     * sends the play state after a short delay.
     */
    public class PositionUpdater implements Runnable {

        /**
         * The handler is serviceHandler, so run executes on the player thread.
         */
        public final Handler handler;

        public PositionUpdater(Handler handler) {
            this.handler = handler;
        }

        /**
         * Metadata and state update at once, while the save is postponed.
         */
        public void refresh() {
            updateMetadata();
            updatePlaybackState();
            // Removing the earlier post means repeated refreshes save only once, 500 ms after the
            // last one.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 500);
        }

        @Override
        public void run() {
            // Saving here keeps the stored offset close to where the last seek landed.
            savePosition();
            broadcastMusicChange(PLAYSTATE_CHANGED);
        }
    }

    /**
     * Auto update {@link MediaStore}'s changes
     */
    public class MediaStoreObserver extends ContentObserver implements Runnable {
        /**
         * Delay between a change and the refresh
         */
        private static final long REFRESH_DELAY = 500;
        /**
         * onChange runs on this handler's thread and reposts this object as the delayed refresh.
         */
        public final Handler mHandler;

        public MediaStoreObserver(Handler handler) {
            super(handler);
            mHandler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Debounces bursts of media store changes into one refresh 500 ms after the last one.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, REFRESH_DELAY);
        }

        @Override
        public void run() {
            // The dispatch has no matching case, so the effect is the broadcast and widget
            // refresh.
            PlaybackService service = PlaybackService.this;
            service.dispatchChange(MEDIA_STORE_CHANGED);
            service.broadcastChange(MEDIA_STORE_CHANGED);
        }
    }

    /**
     * Asynchronous save queues tasks
     */
    public static final class QueueHandler extends Handler {
        /**
         * A weak reference so the queue thread's handler does not keep the service alive.
         */
        public final WeakReference<PlaybackService> serviceWeakReference;

        public QueueHandler(PlaybackService service, Looper looper) {
            super(looper);
            serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            // Each save writes both lists under the PlayerHelpers class lock, with the flag false
            // for the playing queue and true for the original.
            PlaybackService service = serviceWeakReference.get();
            switch (message.what) {
                case SAVE_QUEUES:
                    List<Song> currentQueue = service.playingQueue;
                    List<Song> originalQueue = service.originalQueue;
                    // Save the queues
                    synchronized (app.util.PlayerHelpers.class) {
                        app.util.PlayerHelpers.saveQueue(service, currentQueue, Boolean.FALSE);
                        app.util.PlayerHelpers.saveQueue(service, originalQueue, Boolean.TRUE);
                    }
                    break;
            }
        }
    }

    /**
     * Holds the song being timed and how long it has been heard, which dispatchChange checks
     * against half its duration.
     */
    public static class PlayTimeTracker {
        public final PlayTimer timer = new PlayTimer();
        public Song currentSong = Song.EMPTY;

        /**
         * Starting records the start time; stopping adds the time since then, e.g. play at 1000 ms
         * and pause at 4000 ms add 3000 ms.
         */
        public void setTimerRunning(final boolean run) {
            synchronized (this) {
                if (run) {
                    PlayTimer playTimer = timer;
                    synchronized (playTimer) {
                        playTimer.startTime = System.currentTimeMillis();
                        playTimer.running = true;
                    }
                } else {
                    PlayTimer playTimer = timer;
                    synchronized (playTimer) {
                        // Stopping a timer that was never started counts from startTime 0, so the
                        // timer should be started before it is stopped.
                        long played = playTimer.playedTime;
                        playTimer.playedTime = System.currentTimeMillis() - playTimer.startTime + played;
                        playTimer.running = false;
                    }
                }
            }
        }
    }

    /**
     * Runs on playerThread and serializes fades, focus changes, track ends and track loads.
     */
    public final class PlaybackHandler extends Handler {
        public final WeakReference<PlaybackService> serviceWeakReference;
        /**
         * The handler's fade level, from 0.2 to 1.0, which setVolume scales further by the app
         * volume and balance.
         */
        public float volume = 1.0f;

        public PlaybackHandler(final PlaybackService service, final Looper looper) {
            super(looper);
            serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            // If the service has already been collected the message is dropped.
            PlaybackService service = serviceWeakReference.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                // raise the volume back
                case FADE_IN:
                    // Raises the level by 0.03 every 10 ms, so a rise from 0.2 to 1.0 takes about
                    // 27 steps or 270 ms; with ducking off the level jumps to full.
                    if (PreferenceUtils.getInstance(service).prefs.getBoolean("aud_duck", true)) {
                        volume += .03f;
                        if (volume < 1.0f) {
                            sendEmptyMessageDelayed(FADE_IN, 10);
                        } else {
                            volume = 1.0f;
                        }
                    } else {
                        volume = 1.0f;
                    }
                    PlaybackService.this.setVolume(volume, volume);
                    break;
                // duck the volume
                case FADE_OUT:
                    if (PreferenceUtils.getInstance(service).prefs.getBoolean("aud_duck", true)) {
                        // Lowers the level by 0.05 every 10 ms down to 0.2, so a duck from full
                        // takes about 16 steps or 160 ms.
                        volume -= .05f;
                        if (volume > 0.2f) {
                            sendEmptyMessageDelayed(FADE_OUT, 10);
                        } else {
                            volume = 0.2f;
                        }
                    } else {
                        volume = 1.0f;
                    }
                    PlaybackService.this.setVolume(volume, volume);
                    break;
                case FOCUS_CHANGE:
                    // A permanent loss pauses with no resume, a transient loss pauses and
                    // remembers, a duck fades out, and a gain resumes when remembered and fades
                    // back in.
                    switch (msg.arg1) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            service.pause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Records the state before pause, which itself clears
                            // resumeOnFocusGain.
                            final boolean wasPlaying = service.isPlaying();
                            service.pause();
                            // Set after pause because pause resets it to false.
                            service.resumeOnFocusGain = wasPlaying;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Cancels an ongoing fade-in so the two ramps do not fight.
                            removeMessages(FADE_IN);
                            sendEmptyMessage(FADE_OUT);
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Resumes only what a transient loss interrupted, never a song the
                            // user paused.
                            if (!service.isPlaying() && service.resumeOnFocusGain) {
                                service.play();
                                service.resumeOnFocusGain = false;
                            }
                            removeMessages(FADE_OUT);
                            sendEmptyMessage(FADE_IN);
                            break;

                        default:
                            break;
                    }
                    break;
                case RESTORE_QUEUES:
                    service.restoreQueue();
                    break;
                // the app volume or balance setting changed
                case VOLUME_CHANGED:
                    PlaybackService.this.setVolume(volume, volume);
                    break;
                case RELEASE_WAKELOCK:
                    // The check avoids releasing a lock that its 30-second timeout has already
                    // freed.
                    if (service.wakeLock.isHeld()) {
                        service.wakeLock.release();
                    }
                    break;
                case TRACK_ENDED:
                    // Stops instead of advancing when a stop was requested or the last song ended
                    // with repeat off, rewinding so the next play starts from the beginning.
                    if (service.stopAfterTrack || (service.repeatMode == REPEAT_NONE && service.isLastTrack())) {
                        service.dispatchChange(PLAYSTATE_CHANGED);
                        service.broadcastChange(PLAYSTATE_CHANGED);
                        service.broadcastMusicChange(PLAYSTATE_CHANGED);
                        service.seek(0);
                        // A requested stop shuts down the service and skips the release message
                        // below.
                        if (service.stopAfterTrack) {
                            service.stopAfterTrack = false;
                            service.stopPlayback();
                            break;
                        }
                        // Releases the wake lock taken when the track ended.
                        sendEmptyMessage(RELEASE_WAKELOCK);
                    } else {
                        // The unforced advance means REPEAT_CURRENT replays the same song.
                        service.next(false);
                        sendEmptyMessage(RELEASE_WAKELOCK);
                    }
                    break;

                case TRACK_WENT_TO_NEXT:
                    // The engine has already switched to the preloaded song, so here it is paused
                    // and rewound rather than left playing.
                    if (service.stopAfterTrack || (service.repeatMode == REPEAT_NONE && service.isLastTrack())) {
                        service.pause();
                        service.seek(0);
                        if (service.stopAfterTrack) {
                            service.stopAfterTrack = false;
                            service.stopPlayback();
                        }
                    } else {
                        // Adopts the preloaded index, preloads the following song and announces
                        // the new metadata.
                        service.currentIndex = service.nextIndex;
                        service.prepareNextTrack();
                        service.dispatchChange(META_CHANGED);
                        service.broadcastChange(META_CHANGED);
                        service.broadcastMusicChange(META_CHANGED);

                    }
                    break;
                case MANAGE_TRACK:
                    // Opens the index and starts it; a failed open shows an error toast and leaves
                    // playback stopped.
                    int index = msg.arg1;
                    if (service.openTrack(index)) {
                        service.play();
                    } else {
                        es.dmoral.toasty.Toasty.error(service, service.getString(R.string.open_failed), Toast.LENGTH_SHORT, true).show();
                    }
                    break;
                case FETCH_NEXT:
                    service.prepareNextTrack();
                    break;
                case SEEK_TRACK:
                    // Opens the index from arg1 without starting it, then announces the play state
                    // so controls reflect the new song.
                    int pos = msg.arg1;
                    service.openTrack(pos);
                    service.dispatchChange(PLAYSTATE_CHANGED);
                    service.broadcastChange(PLAYSTATE_CHANGED);
                    service.broadcastMusicChange(PLAYSTATE_CHANGED);
                    break;

            }
        }
    }
}
