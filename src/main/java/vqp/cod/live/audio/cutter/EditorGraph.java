/*
 * Turns a SoundFile's per-frame gains into a zoomable waveform and reports touches to a Listener,
 * which does the scrolling and selecting by setting pixel positions back here. setSoundFile
 * normalises the gains into heights and builds the zoom factors, and heightsAt derives and caches
 * one per-pixel array per zoom level on first use. Every pixel/second conversion depends on the
 * current level, so a pixel value kept elsewhere refers to the old zoom once setZoomLevel has run,
 * which rescales only the selection, offset and playback line held here.
 */
package vqp.cod.live.audio.cutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.audio.cutter.SoundFile;
import vqp.cod.live.R;

/**
 * Waveform of the audio cutter. Each frame's gain is drawn as one vertical line, scaled by the
 * zoom factor (pixels per frame) of the current zoom level. Positions handed in and out are
 * pixels at the current zoom: the selection, the scroll offset and the playback line.
 */
public class EditorGraph extends View {

    public interface Listener {
        void onGraphLayout();
        void onGraphPressed(float x);
        void onGraphDragged(float x);
        void onGraphReleased();
        void onGraphIdle();
        void onGraphFlung(float vx);
        void onGraphDragEnded();
    }

    /** Below this many pixels for the whole file, no further zoom-out level is added. */
    private static final int MIN_GRAPH_PIXELS = 600;

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint selectionBackPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private Listener listener;
    private SoundFile soundFile;
    /** Frame heights, 0..1. */
    private float[] heights;
    /** Pixels per frame of each zoom level, largest first. */
    private double[] zoomFactors = {1.0};
    /**
     * Cache of heightsAt's arrays, one slot per zoom level, filled lazily and replaced whenever a
     * new sound file is set.
     */
    private float[][] levelHeights;
    private int zoomIndex;
    private int selectionStart;
    private int selectionEnd;
    private int viewOffset;
    private int playbackPos = -1;
    private float density = 1f;
    /**
     * Set by any ACTION_MOVE since the last ACTION_DOWN, so a plain tap does not report
     * onGraphDragEnded.
     */
    private boolean moved;
    /**
     * Set inside the detector's onFling during the current event, and cleared before each event is
     * handed to it.
     */
    private boolean flung;

    public EditorGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.cutter_wave_selected));
        unselectedPaint.setColor(ContextCompat.getColor(context, R.color.cutter_wave));
        selectionBackPaint.setColor(ContextCompat.getColor(context, R.color.cutter_selection_back));
        borderPaint.setColor(ContextCompat.getColor(context, R.color.cutter_border));
        playbackPaint.setColor(ContextCompat.getColor(context, R.color.cutter_playback));
        timePaint.setColor(ContextCompat.getColor(context, R.color.cutter_border));
        applyDensity(1f);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                flung = true;
                if (listener != null) listener.onGraphFlung(vx);
                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Takes the frames' gains and sets up the zoom levels; the level with one pixel per frame is shown. */
    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        // A null file leaves zoomFactors and zoomIndex as they were, but onDraw stops drawing and
        // maxPosition reports 0.
        if (soundFile == null) {
            heights = null;
            return;
        }
        int[] gains = soundFile.getFrameGains();
        // The range runs from the 1st to the 99th percentile, so a few stray gains don't flatten
        // the rest of the waveform.
        int[] sorted = gains.clone();
        Arrays.sort(sorted);
        // Example: 500 gains put min at sorted[5] and max at sorted[494]; with fewer than 100
        // gains the index is 0, so the full range is used.
        int min = sorted.length == 0 ? 0 : sorted[sorted.length / 100];
        int max = sorted.length == 0 ? 0 : sorted[sorted.length - 1 - sorted.length / 100];
        heights = new float[gains.length];
        for (int i = 0; i < gains.length; i++) {
            // Gains outside the kept range clamp to 0 or 1; if max equals min, every height is 0
            // instead of dividing by zero.
            heights[i] = max > min ? Math.max(0f, Math.min(1f, (gains[i] - min) / (float) (max - min))) : 0f;
        }
        ArrayList<Double> factors = new ArrayList<>();
        factors.add(4.0);
        factors.add(2.0);
        factors.add(1.0);
        // Halves the last factor while the next level would still be at least MIN_GRAPH_PIXELS
        // wide. Example: 3000 frames give 1500 px at 0.5 and 750 px at 0.25, then stop because 375
        // < 600, so the factors are 4, 2, 1, 0.5, 0.25.
        while (gains.length * factors.get(factors.size() - 1) / 2 >= MIN_GRAPH_PIXELS) {
            factors.add(factors.get(factors.size() - 1) / 2);
        }
        zoomFactors = new double[factors.size()];
        for (int i = 0; i < zoomFactors.length; i++) zoomFactors[i] = factors.get(i);
        levelHeights = new float[zoomFactors.length][];
        // Index 2 is always factor 1.0, since 4, 2 and 1 are always added first.
        zoomIndex = 2;
        invalidate();
    }

    /** Heights per pixel at a zoom level: frames repeated when zoomed in, averaged when zoomed out. */
    private float[] heightsAt(int level) {
        if (levelHeights[level] == null) {
            double factor = zoomFactors[level];
            // At least one pixel, so an empty file still yields a one-element array, whose value
            // stays 0 because the inner loop never runs.
            float[] out = new float[Math.max(1, (int) (heights.length * factor))];
            for (int p = 0; p < out.length; p++) {
                int first = (int) (p / factor);
                // Pixel p covers frames first up to last, always at least one frame. Example at
                // factor 4: pixels 0 to 3 all have first 0 and last 1, repeating heights[0]; at
                // factor 0.5, pixel 0 averages heights[0] and heights[1].
                int last = Math.max(first + 1, Math.min(heights.length, (int) ((p + 1) / factor)));
                float sum = 0f;
                for (int i = first; i < last && i < heights.length; i++) sum += heights[i];
                out[p] = sum / (last - first);
            }
            levelHeights[level] = out;
        }
        return levelHeights[level];
    }

    public void applyDensity(float density) {
        this.density = density;
        timePaint.setTextSize(12 * density);
        borderPaint.setStrokeWidth(2 * density);
        playbackPaint.setStrokeWidth(2 * density);
        invalidate();
    }

    /** Width in pixels of the whole file at the current zoom. */
    public int maxPosition() {
        return heights == null ? 0 : heightsAt(zoomIndex).length;
    }

    public double pixelsToSeconds(int pixels) {
        if (soundFile == null) return 0;
        // Example: sample rate 8000 and 800 samples per frame give 10 frames a second, so 100
        // pixels are 10 s at factor 1 and 5 s at factor 2.
        return pixels * (double) soundFile.getSamplesPerFrame() / (soundFile.getSampleRate() * zoomFactors[zoomIndex]);
    }

    public int pixelsToMillis(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000.0 + 0.5);
    }

    public int secondsToPixels(double seconds) {
        if (soundFile == null) return 0;
        return (int) (seconds * soundFile.getSampleRate() * zoomFactors[zoomIndex] / soundFile.getSamplesPerFrame() + 0.5);
    }

    public int secondsToFrames(double seconds) {
        if (soundFile == null) return 0;
        // Unlike secondsToPixels this ignores the zoom, giving a frame index of the sound file
        // itself.
        return (int) (seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() + 0.5);
    }

    /** Pixel of the playback line, -1 for none. */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    public int getZoomLevel() {
        return zoomIndex;
    }

    public int getZoomLevelCount() {
        return zoomFactors.length;
    }

    public double[] getZoomFactors() {
        return zoomFactors;
    }

    public int getSampleRate() {
        return soundFile == null ? 0 : soundFile.getSampleRate();
    }

    public int getSamplesPerFrame() {
        return soundFile == null ? 0 : soundFile.getSamplesPerFrame();
    }

    public int getSelectionStart() {
        return selectionStart;
    }

    public void setSelectionStart(int selectionStart) {
        this.selectionStart = selectionStart;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    public void setSelectionEnd(int selectionEnd) {
        this.selectionEnd = selectionEnd;
    }

    public int getViewOffset() {
        return viewOffset;
    }

    public void setViewOffset(int viewOffset) {
        this.viewOffset = viewOffset;
    }

    public void zoomIn() {
        setZoomLevel(zoomIndex - 1);
    }

    public void zoomOut() {
        setZoomLevel(zoomIndex + 1);
    }

    /**
     * Moves to another zoom level, rescaling the selection and keeping the pixel at the view's
     * centre where it is.
     */
    public void setZoomLevel(int level) {
        // Out-of-range levels and the current one are ignored, so zoomIn at the largest factor and
        // zoomOut at the smallest do nothing.
        if (level < 0 || level >= zoomFactors.length || level == zoomIndex) return;
        double ratio = zoomFactors[level] / zoomFactors[zoomIndex];
        int half = getMeasuredWidth() / 2;
        selectionStart = (int) (selectionStart * ratio);
        selectionEnd = (int) (selectionEnd * ratio);
        // Keeps the centre pixel fixed. Example: from factor 1 to 2 with a 400 px view, offset 100
        // has centre 300, which becomes 600, so the new offset is 400. Zooming out near the start
        // would go negative, hence the clamp at 0.
        viewOffset = Math.max(0, (int) ((viewOffset + half) * ratio) - half);
        // -1 means no playback line and must stay -1, so only a set position is scaled.
        if (playbackPos >= 0) playbackPos = (int) (playbackPos * ratio);
        zoomIndex = level;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights != null) {
            float[] level = heightsAt(zoomIndex);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            float center = height / 2f;
            // Leaves 16 dp above and below the tallest possible line, where the time labels sit.
            float scale = center - 16 * density;
            for (int x = 0; x < width; x++) {
                int i = viewOffset + x;
                if (i >= level.length) break;
                boolean selected = i >= selectionStart && i < selectionEnd;
                if (selected) canvas.drawLine(x, 0, x, height, selectionBackPaint);
                float h = level[i] * scale;
                // The extra pixel still draws a one-pixel line for a zero height.
                canvas.drawLine(x, center - h, x, center + 1 + h, selected ? selectedPaint : unselectedPaint);
                if (i == playbackPos) canvas.drawLine(x, 0, x, height, playbackPaint);
            }
            canvas.drawLine(selectionStart - viewOffset, 0, selectionStart - viewOffset, height, borderPaint);
            canvas.drawLine(selectionEnd - viewOffset, 0, selectionEnd - viewOffset, height, borderPaint);
            drawTimes(canvas, width);
        }
        // Called after every draw, even with no sound file, so the listener hears of each redraw
        // and not only of size changes.
        if (listener != null) listener.onGraphLayout();
    }

    /** A time label every few seconds, spaced at least 80 dp apart. */
    private void drawTimes(Canvas canvas, int width) {
        // Converting 1000 s and dividing keeps the fraction that secondsToPixels(1) would round
        // away; with no sound file this is 0 and no labels are drawn.
        double pixelsPerSecond = secondsToPixels(1000) / 1000.0;
        if (pixelsPerSecond <= 0) return;
        int step = 1;
        for (int s : new int[]{1, 5, 10, 15, 30, 60, 120, 300, 600}) {
            step = s;
            // Picks the first step whose labels are at least 80 dp apart, or 600 s if none is.
            // Example: 10 px/s at density 2 needs 160 px, so 5 s (50 px) and 15 s (150 px) are too
            // close and 30 s (300 px) is chosen.
            if (s * pixelsPerSecond >= 80 * density) break;
        }
        // Rounds the second at the left edge down to a multiple of step, so the first label may
        // start just left of the view and be partly drawn.
        int first = (int) (pixelsToSeconds(viewOffset) / step) * step;
        for (int s = first; ; s += step) {
            float x = (float) (s * pixelsPerSecond) - viewOffset;
            if (x > width) break;
            canvas.drawText(String.format(Locale.US, "%d:%02d", s / 60, s % 60), x + 2 * density, 12 * density, timePaint);
        }
    }

    /** A press, drag and release go to the listener; a fling replaces the release. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) return false;
        flung = false;
        gestures.onTouchEvent(event);
        // A fling is recognised on ACTION_UP, so this return skips onGraphReleased and
        // onGraphDragEnded for that gesture.
        if (flung) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                listener.onGraphPressed(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                moved = true;
                listener.onGraphDragged(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onGraphReleased();
                if (moved) listener.onGraphDragEnded();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture reports idle instead of a release.
                listener.onGraphIdle();
                break;
            default:
                break;
        }
        return true;
    }
}
