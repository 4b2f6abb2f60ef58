/*
 * Holds three values fixed at construction and only formats them on the way out.
 */
package vqp.cod.live.video.model;

/**
 * Cached duration and resolution of one video, keyed by its path's hash code.
 */
public class videodet {

    private final String dur;
    private final String width;
    private final String height;

    public videodet(String dur, String width, String height) {
        this.dur = dur;
        this.width = width;
        this.height = height;
    }

    public String getDur() {
        return dur;
    }

    /** Shown as width + height, so the width carries the "x" between the two. */
    public String getWidth() {
        // A null or empty width yields "" rather than a lone "x", so an unknown resolution shows
        // as nothing.
        return width == null || width.isEmpty() ? "" : width + "x";
    }

    public String getHeight() {
        return height == null ? "" : height;
    }
}
