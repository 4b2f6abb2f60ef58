/*
 * Stand-in for FFmpegMediaMetadataRetriever, a native metadata retriever that no registry serves,
 * kept under its names. It hands on to android.media.MediaMetadataRetriever and answers the app's
 * keys ("duration" in ms, "video_width", "video_height") from it.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class FFmpegMediaMetadataRetriever {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        // Takes a file path only; FFmpegMediaMetadataRetriever also opens URLs.
        retriever.setDataSource(path);
    }

    public String extractMetadata(String key) {
        switch (key) {
            case "duration":
                return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            case "video_width":
                return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            case "video_height":
                return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            default:
                return null;
        }
    }

    /** The frame nearest to the given time in microseconds. */
    public Bitmap getFrameAtTime(long timeUs) {
        // Exact frame; FFmpegMediaMetadataRetriever's one-argument call gives the nearest sync
        // frame instead.
        return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
    }

    public void release() {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
