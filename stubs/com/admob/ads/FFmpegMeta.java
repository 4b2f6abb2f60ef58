/*
 * Stand-in for a native metadata retriever (FFmpegMediaMetadataRetriever-like, not served) kept
 * under this package name by the app. It hands on to android.media.MediaMetadataRetriever and
 * answers the app's keys ("duration" in ms, "video_width", "video_height") from it.
 */
package com.admob.ads;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class FFmpegMeta {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        retriever.setDataSource(path);
    }

    public String extractMeta(String key) {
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
    public Bitmap getPicAtTime(long timeUs) {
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
