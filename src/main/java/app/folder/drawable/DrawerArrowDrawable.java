/*
 * Draws two filled white shapes, a bar and a head, whose spacing, size and rotation change with
 * progress. PROGRESS_PROPERTY lets an ObjectAnimator drive progress and redraw on each frame.
 * createToggleAnimator animates away from the current flipped state and flips that state when the
 * animation ends. onBoundsChange derives all sizes from the bounds, so the shapes have no size
 * until bounds are set.
 */
package app.folder.drawable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

import app.util.MathUtils;

public class DrawerArrowDrawable extends Drawable {
    /**
     * set stores the value and invalidates, so each animator frame triggers a redraw.
     */
    public static final Property<DrawerArrowDrawable, Float> PROGRESS_PROPERTY = new Property<DrawerArrowDrawable, Float>(Float.class, "progress") {
        @Override
        public Float get(DrawerArrowDrawable object) {
            return object.progress;
        }

        @Override
        public void set(DrawerArrowDrawable object, Float value) {
            object.progress = value;
            object.invalidateSelf();
        }
    };

    public final Path barPath = new Path();
    public final Path headPath = new Path();
    public final Paint paint = new Paint();

    public final RectF bounds = new RectF();

    public float progress;

    public float gap;
    public float width;
    public float height;
    public float size;
    public float headLength;

    public boolean flipped;

    public DrawerArrowDrawable(Context context) {
        context.getResources();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public Animator createToggleAnimator() {
        // Runs progress from 1 to 0 when flipped and from 0 to 1 otherwise; flipped changes only
        // at the end, so the next animator runs back the other way.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, PROGRESS_PROPERTY, flipped ? 1.0f : 0.0f, flipped ? 0.0f : 1.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                DrawerArrowDrawable.this.flipped = !DrawerArrowDrawable.this.flipped;
            }
        });

        return anim;
    }

    @Override
    public void draw(Canvas canvas) {
        // Rewinding reuses each path's storage on every frame instead of allocating new paths.
        barPath.rewind();
        headPath.rewind();

        float headLength = interpolate(this.headLength, 0, progress);
        float gap = interpolate(this.gap, size / 2f, progress);
        float startGap = interpolate(0, gap, progress);

        // If headLength is 6 and gap is 4.8, the bar spans 0 to 4.8 along the baseline and the
        // head spans 10.8 to 15.6.
        float barFirstEnd = headLength + 2 * gap;
        float barSecondEnd = headLength + gap;
        float barFinalSecondEnd = interpolate(barFirstEnd, barSecondEnd, progress);

        // Negative y points up, so both shapes rise by size above a baseline at y 0.
        barPath.moveTo(0, 0);
        barPath.lineTo(startGap, -size);
        barPath.lineTo(gap, -size);
        barPath.lineTo(gap, 0);
        barPath.close();

        headPath.moveTo(barSecondEnd, 0);
        headPath.lineTo(barSecondEnd, -size);
        headPath.lineTo(barFinalSecondEnd, -size);
        headPath.lineTo(barFirstEnd, 0f);
        headPath.close();

        // save and restore keep this translate and rotate from affecting later drawing on the
        // canvas.
        canvas.save();

        float translateY = interpolate(0, size / 8f, progress);
        canvas.translate(translateY, 0);
        // When flipped, the rotation fraction runs as 1 - progress and the angle starts from 90
        // degrees instead of 0.
        final float rotation = flipped ? (1 - progress) : progress;

        float startAngle = flipped ? 90 : 0;
        float endAngle = startAngle + 90;
        float angle = interpolate(startAngle, endAngle, rotation);

        // Rotates about the centre of the bounds, then centres the span 0 to barFirstEnd
        // horizontally and the band from -size to 0 vertically.
        canvas.rotate(angle, width / 2f, height / 2f);
        canvas.translate(
                (width / 2f) - (barFirstEnd / 2f),
                (height / 2f) + size / 2f);

        canvas.drawPath(barPath, paint);
        canvas.drawPath(headPath, paint);
        canvas.restore();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds.set(bounds);

        // A 48 by 48 box gives a gap of 4.8, a size of 21.6 and a headLength of 6.
        width = this.bounds.width();
        height = this.bounds.height();
        gap = width / 10;
        size = height * 0.45f;
        headLength = width / 8f;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The anti-aliased edges and the empty area around the shapes both need blending with what
        // lies underneath.
        return PixelFormat.TRANSLUCENT;
    }

    public static float interpolate(float start, float end, float value) {
        return MathUtils.lerp(end, start, value, start);
    }
}
