/*
 * Stand-in for the video player interface of a renamed ijkplayer (IMediaPlayer), a native library
 * that no registry serves. abMediaPlayer implements it over android.media.MediaPlayer. Only the
 * members the app calls are declared; OnPlayPauseListener is the app's own addition.
 */
package com.android.media.video.player.base;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.media.video.player.IjkTimedText;
import com.android.media.video.player.misc.IjkTrackInfo;

import java.io.IOException;
import java.util.Map;

public interface MediaPlayer2 {
    int MEDIA_INFO_VIDEO_ROTATION_CHANGED = 10001;

    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    String getDataSource();

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void setScreenOnWhilePlaying(boolean screenOn);

    int getVideoWidth();

    int getVideoHeight();

    int getVideoSarNum();

    int getVideoSarDen();

    boolean isPlaying();

    void seekTo(long msec) throws IllegalStateException;

    long getCurrentPosition();

    long getDuration();

    void release();

    void reset();

    void setAudioStreamType(int streamType);

    int getAudioSessionId();

    IjkTrackInfo[] getTrackInfo();

    void selectTrack(int index);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnTimedTextListener(OnTimedTextListener listener);

    interface OnPreparedListener {
        void onPrepared(MediaPlayer2 mp);
    }

    interface OnCompletionListener {
        void onCompletion(MediaPlayer2 mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer2 mp, int percent);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer2 mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener {
        boolean onError(MediaPlayer2 mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(MediaPlayer2 mp, int what, int extra);
    }

    interface OnTimedTextListener {
        void onTimedText(MediaPlayer2 mp, IjkTimedText text);
    }

    /** Told when playback starts or pauses (an addition of the app, not of the player). */
    interface OnPlayPauseListener {
        void onPlayPauseChanged(MediaPlayer2 mp);
    }
}
