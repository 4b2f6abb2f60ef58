/*
 * Stand-in for the track description of ijkplayer (native, not served), built from
 * android.media.MediaPlayer.TrackInfo. Track types keep the platform numbers (1 video, 2 audio,
 * 3 timed text, 4 subtitle, 5 metadata).
 */
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaPlayer;

public final class IjkTrackInfo {
    private final int trackType;
    private final String language;
    private final IjkMediaFormat format;

    public IjkTrackInfo(MediaPlayer.TrackInfo info) {
        trackType = info.getTrackType();
        language = info.getLanguage();
        format = new IjkMediaFormat(info.getFormat());
    }

    public int getTrackType() {
        return trackType;
    }

    public String getLanguage() {
        return language;
    }

    public IjkMediaFormat getFormat() {
        return format;
    }
}
