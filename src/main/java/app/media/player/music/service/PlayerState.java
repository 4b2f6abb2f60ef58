package app.media.player.music.service;

import android.app.Service;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;

import app.filebrowser.model.Song;
import app.media.player.server.AppPreferences;

/**
 * Base of the music service that knows about Cast. While a Cast session is bound (bind), the
 * playing song is handed to the session's remote player, play, pause and seek are repeated on
 * it, and the local player keeps time with its volume at zero. Without a session
 * everything stays local.
 */
public abstract class PlayerState extends Service {

    // Cast wiring, set up by the app's Cast callback
    public AppPreferences appPreferences;
    public SessionManagerListener<CastSession> sessionListener;
    public SessionManager sessionManager;
    public CastSession castSession;

    /** The remote player of the bound session; null while nothing is cast. */
    public RemoteMediaClient remoteClient;
    /** True while a session is bound. */
    public boolean casting;
    /** Keeps the remote player out of it even while a session is bound. */
    public boolean castDisabled;
    /** True once the playing song has been loaded on the remote player. */
    public boolean castLoaded;
    public boolean nowPlayingSent;
    /** False until the remote player has caught up with the last command. */
    public boolean remoteSynced;
    /** The address of the song loaded on the remote player. */
    public String currentUri;

    public abstract Song getCurrentSong();

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void play();

    public abstract int seek(int position);

    public abstract int getPosition();

    public abstract void updateNotification(boolean fromMedia);

    public abstract void setVolume(float left, float right);

    /**
     * Binds the service to a Cast session, or unbinds it with null.
     */
    public void bind(CastSession session) {
        castSession = session;
        RemoteMediaClient remote = session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
        castLoaded = false;
        nowPlayingSent = false;
        currentUri = null;
        if (remote != null) {
            // Silenced before casting is set: setVolume leaves the volume alone while casting.
            setVolume(0f, 0f);
            remoteClient = remote;
            casting = true;
            nowPlayingSent = true;
            sendNowPlaying();
        } else {
            remoteClient = null;
            casting = false;
            setVolume(1f, 1f);
        }
    }

    /**
     * Loads the playing song on the remote player, at the local position and play state.
     */
    public void sendNowPlaying() {
        Song song = getCurrentSong();
        if (remoteClient == null || castDisabled || song.id == -1) {
            return;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, song.title);
        if (song.artist != null) metadata.putString(MediaMetadata.KEY_ARTIST, song.artist);
        if (song.album != null) metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, song.album);
        // Served over http from this device's Wi-Fi address: a Cast device cannot read a file:// one.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        currentUri = appPreferences.serve(Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress()), new File(song.data));
        MediaInfo info = new MediaInfo.Builder(currentUri)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/*")
                .setStreamDuration(song.duration)
                .setMetadata(metadata)
                .build();
        remoteClient.load(info, new MediaLoadOptions.Builder()
                .setAutoplay(isPlaying())
                .setPlayPosition(Math.max(getPosition(), 0))
                .build());
        castLoaded = true;
        remoteSynced = false;
    }

    /**
     * Called after a command went to the remote player: the notification shows the new state.
     */
    public void remoteCommandSent() {
        remoteSynced = true;
        updateNotification(false);
    }
}
