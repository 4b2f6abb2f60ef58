package app.media.player.music.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.PowerManager;

import app.filebrowser.PreferenceUtils;
import app.media.player.music.service.engine.MediaEngine;
import app.music.core.audio.helper.AudioEffectImpl;

/**
 * The music player over android.media.MediaPlayer. A second player can be queued behind the
 * current one (gapless playback, when the "gapless_playback" setting is on); when a song ends
 * the listener hears whether the queued one took over or playback ended.
 */
public class MediaPlayerEngine implements MediaEngine, AudioEffectImpl,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public final Context context;
    public MediaEngine.Listener listener;
    public MediaPlayer mediaPlayer;
    /** The player queued to start when the current one ends; null when none is. */
    public MediaPlayer nextMediaPlayer;
    /** True while mediaPlayer holds a prepared song. */
    public boolean prepared;
    /** Volume of the current player, handed on to a queued player when it takes over. */
    public float leftVolume = 1.0f;
    public float rightVolume = 1.0f;

    public MediaPlayerEngine(Context context) {
        this.context = context;
        mediaPlayer = newPlayer();
    }

    private MediaPlayer newPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        return player;
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * Loads the song at uri (a content URI or a file path) into player and prepares it; false
     * when it cannot be played.
     */
    public boolean prepareSource(MediaPlayer player, String uri) {
        try {
            player.reset();
            if (uri.startsWith("content://")) {
                player.setDataSource(context, Uri.parse(uri));
            } else {
                player.setDataSource(uri);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
            player.setVolume(leftVolume, rightVolume);
        } catch (Exception e) {
            return false;
        }
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Equalizer apps attach to the session here; stopPlayback closes it.
        Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, player.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Queues the song at uri to start when the current one ends. Null, or the gapless setting
     * off, drops the queued song.
     */
    public void setNextSource(String uri) {
        try {
            mediaPlayer.setNextMediaPlayer(null);
        } catch (RuntimeException ignored) {
        }
        if (nextMediaPlayer != null) {
            nextMediaPlayer.release();
            nextMediaPlayer = null;
        }
        if (uri == null || !PreferenceUtils.getInstance(context).prefs.getBoolean("gapless_playback", false)) {
            return;
        }
        MediaPlayer next = newPlayer();
        next.setAudioSessionId(getAudioSessionId());
        try {
            if (prepareSource(next, uri)) {
                mediaPlayer.setNextMediaPlayer(next);
                nextMediaPlayer = next;
                return;
            }
        } catch (RuntimeException ignored) {
        }
        next.release();
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player == mediaPlayer && nextMediaPlayer != null) {
            // The queued player has started in its place.
            mediaPlayer.release();
            mediaPlayer = nextMediaPlayer;
            nextMediaPlayer = null;
            if (listener != null) {
                listener.onTrackWentToNext();
            }
        } else if (listener != null) {
            listener.onTrackEnded();
        }
    }

    /**
     * A player in the error state cannot be used again: a fresh one replaces it, unprepared
     * until the next song is opened.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            prepared = false;
            mediaPlayer.release();
            mediaPlayer = newPlayer();
        } else if (player == nextMediaPlayer) {
            setNextSource(null);
        }
        return true;
    }
}
