/*
 * Stand-in for the stream format of ijkplayer (native, not served): answers the
 * player's "-ui" keys from the android.media.MediaFormat of a track.
 */
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaFormat;

public final class IjkMediaFormat {
    private final MediaFormat format;

    public IjkMediaFormat(MediaFormat format) {
        this.format = format;
    }

    /** The value of a key shown to the user, or null when the track does not carry it. */
    public String getString(String name) {
        if (format == null) return null;
        switch (name) {
            case "codec-long-name-ui":
                // Gives the MIME type, such as video/avc, where ijkplayer gives the codec's long
                // name.
                return text(MediaFormat.KEY_MIME, "");
            case "resolution-ui":
                return format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)
                        ? format.getInteger(MediaFormat.KEY_WIDTH) + " x " + format.getInteger(MediaFormat.KEY_HEIGHT) : null;
            case "frame-rate-ui":
                return text(MediaFormat.KEY_FRAME_RATE, " fps");
            case "sample-rate-ui":
                return text(MediaFormat.KEY_SAMPLE_RATE, " Hz");
            case "channel-ui":
                return text(MediaFormat.KEY_CHANNEL_COUNT, " ch");
            case "bit-rate-ui":
                return format.containsKey(MediaFormat.KEY_BIT_RATE)
                        ? format.getInteger(MediaFormat.KEY_BIT_RATE) / 1000 + " kb/s" : null;
            default:
                return null;
        }
    }

    private String text(String key, String unit) {
        if (!format.containsKey(key)) return null;
        Object value = MediaFormat.KEY_MIME.equals(key) ? format.getString(key) : format.getNumber(key);
        return value + unit;
    }
}
