/*
 * Update listener that moves the loose end of one pattern segment in a straight line while a
 * ValueAnimator runs, stores the point in the DotState and invalidates the view so it redraws.
 */
package app.folder.patternlock;

import android.animation.ValueAnimator;

import vqp.cod.live.widgets.patternLock.PatternLockView;

public class PatternSegmentAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final PatternLockView patternView;
    public final PatternLockView.DotState segment;
    public final float startX;
    public final float endX;
    public final float startY;
    public final float endY;

    /**
     * The coordinates are taken as startX, endX, startY, endY, not as x,y pairs.
     */
    public PatternSegmentAnimator(final PatternLockView patternView, PatternLockView.DotState segment, float startX, float endX, float startY, float endY) {
        this.patternView = patternView;
        this.segment = segment;
        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        // The animated value must be a Float: 0 gives the start and 1 gives the end, so startX
        // 100, endX 300 and value 0.25 give 150.
        segment.lineEndX = startX * (1 - value) + endX * value;
        segment.lineEndY = startY * (1 - value) + endY * value;

        patternView.invalidate();

    }
}
