/*
 * Sets the DotState's lineAnimator to null when the animation it listens to ends, so the field no
 * longer refers to a finished animator.
 */
package app.folder.patternlock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import vqp.cod.live.widgets.patternLock.PatternLockView;

public class PatternSegmentResetListener extends AnimatorListenerAdapter {
    public final PatternLockView.DotState segment;

    public PatternSegmentResetListener(PatternLockView patternView, PatternLockView.DotState segment) {
        this.segment = segment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        segment.lineAnimator = null;
    }
}
