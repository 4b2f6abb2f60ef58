/*
 * Draws nine filled circles in the accent colour, each centred in a cell of a 3 x 3 division of
 * the view. Each circle's radius is scaled by that dot's DotState. In this class, only animateDot
 * changes a scale: its ValueAnimator writes the scale on every update and invalidates, so each
 * onDraw picks up the new size.
 */
package vqp.cod.live.widgets.patternLock;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import vqp.cod.live.R;

/**
 * A 3 x 3 grid of pattern dots whose sizes can be animated (dotAnimationFrom to dotAnimationTo
 * times the normal radius); each dot keeps the end of the line drawn from it.
 */
public class PatternLockView extends View {
    public static final int SIZE = 3;

    public static class PatternCell {
        public final int row;
        public final int column;

        public PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public static class DotState {
        /**
         * A scale of 1 draws the dot at the plain radius; 1.5, the default end value, draws it
         * half again as large.
         */
        public float scale = 1f;
        public float lineEndX = Float.MIN_VALUE;
        public float lineEndY = Float.MIN_VALUE;
        public ValueAnimator lineAnimator;
    }

    /**
     * These are defaults for callers of animateDot; the method itself takes all its values as
     * parameters.
     */
    public float dotAnimationFrom = 1f;
    public float dotAnimationTo = 1.5f;
    public long dotAnimationDuration = 190;
    public Interpolator dotAnimationInterpolator = new LinearInterpolator();
    public final DotState[][] dotStates = new DotState[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                // Every cell gets its state before the first draw, since onDraw reads all nine.
                dotStates[row][column] = new DotState();
            }
        }
        dotPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * Animates one dot's scale from start to end, then runs endRunnable if given.
     */
    public void animateDot(float start, float end, long duration, Interpolator interpolator, final DotState state, final Runnable endRunnable) {
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        // Each call makes a new animator, and every update overwrites that dot's shared scale.
        animator.addUpdateListener(animation -> {
            state.scale = (Float) animation.getAnimatedValue();
            invalidate();
        });
        if (endRunnable != null) {
            animator.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    endRunnable.run();
                }
            });
        }
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        // Example: a 300 x 300 view has 100 px cells, dot centres at 50, 150 and 250, and a radius
        // of 10, or 15 at scale 1.5.
        float radius = Math.min(cellWidth, cellHeight) / 10f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                canvas.drawCircle(cellWidth * (column + 0.5f), cellHeight * (row + 0.5f), radius * dotStates[row][column].scale, dotPaint);
            }
        }
    }
}
