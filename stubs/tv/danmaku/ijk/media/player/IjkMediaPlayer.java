/*
 * Stand-in for ijkplayer's IjkMediaPlayer, a native player that no registry serves, kept under
 * its names. It hands every call on to android.media.MediaPlayer, the player the platform has.
 * The native hooks (library loading, log level, profiling) have nothing to do here. Of the player
 * options only "enable-accurate-seek" changes anything: the platform player picks its own
 * decoders, so "mediacodec" and the others are taken and kept without effect.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer player = new MediaPlayer();
    private final Map<String, Long> options = new HashMap<>();
    private String dataSource;
    private float speed = 1.0f;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnBufferingUpdateListener onBuffering;
    private OnVideoSizeChangedListener onVideoSize;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnTimedTextListener onTimedText;

    public IjkMediaPlayer() {
        player.setOnPreparedListener(mp -> {
            if (onPrepared != null) onPrepared.onPrepared(this);
        });
        player.setOnCompletionListener(mp -> {
            if (onCompletion != null) onCompletion.onCompletion(this);
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (onBuffering != null) onBuffering.onBufferingUpdate(this, percent);
        });
        // the platform player scales frames to square pixels itself: the sample ratio is unknown (0)
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (onVideoSize != null) onVideoSize.onVideoSizeChanged(this, width, height, 0, 0);
        });
        player.setOnErrorListener((mp, what, extra) -> onError != null && onError.onError(this, what, extra));
        // The platform player reports only its own info codes, so
        // MEDIA_INFO_VIDEO_ROTATION_CHANGED, which ijkplayer sends, never reaches onInfo here.
        player.setOnInfoListener((mp, what, extra) -> onInfo != null && onInfo.onInfo(this, what, extra));
        player.setOnTimedTextListener((mp, text) -> {
            if (onTimedText != null) onTimedText.onTimedText(this, text == null ? null : new IjkTimedText(text.getText()));
        });
    }

    public static void loadLibraries(Object loader) {
    }

    public static void native_setLogLevel(int level) {
    }

    public static void native_profileBegin(String library) {
    }

    public static void native_profileEnd() {
    }

    public void setOption(int category, String name, long value) {
        options.put(name, value);
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Applied at once while playing, else when playback starts: new PlaybackParams would start a
     * paused player.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (player.isPlaying()) player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        dataSource = uri.toString();
        player.setDataSource(context, uri, headers);
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
        if (speed != 1.0f) player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public int getVideoSarNum() {
        return 0;
    }

    @Override
    public int getVideoSarDen() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        Long accurate = options.get("enable-accurate-seek");
        player.seekTo(msec, accurate != null && accurate != 0 ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void reset() {
        player.reset();
        dataSource = null;
    }

    @Override
    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public IjkTrackInfo[] getTrackInfo() {
        // MediaPlayer.getTrackInfo throws IllegalStateException when called outside the states it
        // allows, where ijkplayer's version gives null before it has read the stream metadata; the
        // array built here is never null.
        MediaPlayer.TrackInfo[] infos = player.getTrackInfo();
        IjkTrackInfo[] tracks = new IjkTrackInfo[infos.length];
        for (int i = 0; i < infos.length; i++) tracks[i] = new IjkTrackInfo(infos[i]);
        return tracks;
    }

    @Override
    public void selectTrack(int index) {
        player.selectTrack(index);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBuffering = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSize = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        onTimedText = listener;
    }
}
