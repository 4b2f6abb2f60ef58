/*
 * Builds a video's record from its path. The constructor reads the file name, length and
 * modification time once; the setters later overwrite size, duration and resolution with
 * MediaStore values. Width and height stay null until setResolution runs, and the getters turn
 * them into display text, so "1920" and "1080" read back as "1920x" and "1080".
 */
package vqp.cod.live.video.model;

import android.net.Uri;

import java.io.File;

/**
 * One video file. Title, size and date come from the file itself; MediaUtils fills in duration,
 * size and resolution from MediaStore. Saved with Gson, so the Uri is derived and never stored.
 */
public class MediaWrapper {

    private final String path;
    private String title;
    private long size;
    private long lastModified;
    private long duration;
    private String width;
    private String height;

    public MediaWrapper(String path) {
        this.path = path;
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension is cut, and a leading dot is kept: "clip.final.mp4" gives
        // "clip.final", and ".nomedia" stays ".nomedia".
        this.title = dot > 0 ? name.substring(0, dot) : name;
        // File.length and File.lastModified return 0 for a missing or unreadable file, so both
        // fields then start at 0.
        this.size = file.length();
        this.lastModified = file.lastModified();
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Uri getUri() {
        return Uri.fromFile(new File(path));
    }

    /** Milliseconds since the epoch. */
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /** Milliseconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Shown as width + height, so the width carries the "x" between the two. */
    public String getWidth() {
        return width == null || width.isEmpty() ? "" : width + "x";
    }

    public String getHeight() {
        return height == null ? "" : height;
    }

    public void setResolution(String width, String height) {
        this.width = width;
        this.height = height;
    }
}
