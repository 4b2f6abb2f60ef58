/*
 * Forwards the screens' player calls to the bound PlaybackService held in a static field.
 * openQueue copies and clamps the list and can shuffle it around the chosen song. It then writes
 * both queues and the index into the service, starts the service and schedules the track.
 * removeFromQueue edits both queues while keeping currentIndex on the same song. Every queue
 * change ends in queueChanged, which announces the same action through the service's three notify
 * calls.
 */
package app.audio.settings

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.filebrowser.model.Song
import vqp.cod.live.audio.service.PlaybackService

/**
 * The music player as the screens see it: the PlaybackService that BaseActivity binds, and the
 * queue and transport calls handed on to it. Without a bound service the getters answer "nothing
 * playing" and the commands do nothing. The play and playSongs forms are openQueue in the forms
 * their callers use.
 */
object MusicPlayerRemote {

    /**
     * Null whenever no service is bound. Every call reads it first and either falls back or
     * returns.
     */
    @JvmStatic
    var playbackService: PlaybackService? = null

    /** The application context, set when the service is bound. */
    @JvmStatic
    var context: Context? = null

    /** The playing song; Song.EMPTY when there is none. */
    @JvmStatic
    fun getCurrentSong(): Song = playbackService?.currentSong ?: Song.EMPTY

    @JvmStatic
    fun getPlayingQueue(): List<Song> = playbackService?.playingQueue ?: emptyList()

    /** The index of the playing song in the queue; -1 for none. */
    @JvmStatic
    fun getPosition(): Int = playbackService?.currentIndex ?: -1

    @JvmStatic
    fun getSongDurationMillis(): Int = getCurrentSong().duration.toInt()

    @JvmStatic
    fun isPlaying(): Boolean = playbackService?.isPlaying == true

    @JvmStatic
    fun togglePlayback() {
        val service = playbackService ?: return
        if (service.isPlaying) service.pause() else service.play()
    }

    @JvmStatic
    fun stopPlayback() {
        playbackService?.stopPlayback()
    }

    /**
     * Makes songs the queue and opens the one at startPosition, playing it when startPlaying.
     * With shuffle on, the queue is shuffled with that song first; the order given is kept as
     * the original queue.
     */
    @JvmStatic
    fun openQueue(songs: List<Song>, startPosition: Int, startPlaying: Boolean) {
        val service = playbackService ?: return
        // An empty list returns here, before coerceIn(0, -1) could throw.
        if (songs.isEmpty()) return
        // A copy: callers may pass the service's own queue.
        val queue = ArrayList(songs)
        // Example: with five songs, a startPosition of 7 clamps to 4 and -1 clamps to 0.
        var index = startPosition.coerceIn(0, queue.size - 1)
        service.originalQueue = ArrayList(queue)
        // Example: queue A B C D starting at 2 takes out C, shuffles A B D, puts C back at 0 and
        // opens index 0.
        if (service.shuffleMode == 1) {
            val first = queue.removeAt(index)
            queue.shuffle()
            queue.add(0, first)
            index = 0
        }
        service.playingQueue = queue
        service.currentIndex = index
        // Started as well as bound, so playback goes on when the screens unbind.
        service.startService(Intent(service, PlaybackService::class.java))
        if (startPlaying) service.scheduleTrack(index) else service.scheduleSeek(index)
        queueChanged(service)
    }
    @JvmStatic
    fun playSongs(songs: ArrayList<Song>) = openQueue(songs, 0, true)
    @JvmStatic
    fun play(songs: ArrayList<Song>?, startPosition: Int, startPlaying: Boolean) {
        if (songs != null) openQueue(songs, startPosition, startPlaying)
    }
    @JvmStatic
    fun play(activity: AppCompatActivity, songs: ArrayList<Song>, startPosition: Int) = openQueue(songs, startPosition, true)

    /**
     * Takes songs out of both queues. When the playing song goes, the one that took its place
     * opens (and plays, if it was playing); an emptied queue opens nothing, which stops playback.
     */
    @JvmStatic
    fun removeFromQueue(songs: ArrayList<Song>) {
        val service = playbackService ?: return
        val playing = service.currentSong
        for (song in songs) {
            // Example: queue A B C D with C playing at 2. Removing A drops currentIndex to 1,
            // still on C; removing C instead leaves it at 2, now on D.
            val index = service.playingQueue.indexOf(song)
            if (index < 0) continue
            service.playingQueue.removeAt(index)
            service.originalQueue.remove(song)
            if (index < service.currentIndex) service.currentIndex--
        }
        if (playing.id != -1 && !service.playingQueue.contains(playing)) {
            // Example: removing the playing last song of four leaves three, so the index is
            // clamped from 3 to 2.
            val index = minOf(service.currentIndex, service.playingQueue.size - 1)
            if (service.isPlaying && index >= 0) service.scheduleTrack(index) else service.scheduleSeek(index)
        }
        queueChanged(service)
    }

    private fun queueChanged(service: PlaybackService) {
        // The same action string goes to the service's dispatch, broadcast and music broadcast
        // calls.
        service.dispatchChange(QUEUE_CHANGED)
        service.broadcastChange(QUEUE_CHANGED)
        service.broadcastMusicChange(QUEUE_CHANGED)
    }

    private const val QUEUE_CHANGED = "vqp.cod.live.queue_changed"

    /**
     * The playing song as the library lists mark it (the "new" badge): its id, album, artist,
     * year and composer, read anew on every call.
     */
    class NowPlaying internal constructor() {
        val currentSongId: Long
            get() = getCurrentSong().id.toLong()
        val currentAlbumId: Long
            get() = getCurrentSong().albumId.toLong()
        val currentArtistId: Long
            get() = getCurrentSong().artistId.toLong()
        val currentYear: Int
            get() = getCurrentSong().year
        /**
         * A current song with id -1 gives null instead of its composer.
         */
        val currentComposer: String?
            get() = getCurrentSong().takeIf { it.id != -1 }?.composer
    }

    @JvmStatic
    val nowPlaying = NowPlaying()
}
