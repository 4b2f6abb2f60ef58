/*
 * Runnable that starts a dot animation on the PatternLockView for one DotState. It reads the
 * view's dotAnimationFrom, dotAnimationTo, dotAnimationDuration and dotAnimationInterpolator
 * fields when it runs, not when it is built.
 */
package app.folder.patternlock;

import vqp.cod.live.widgets.patternLock.PatternLockView;

public class DrawPatternRunnable implements Runnable {
    public final PatternLockView patternView;
    public final PatternLockView.DotState segment;

    public DrawPatternRunnable(PatternLockView patternView, PatternLockView.DotState segment) {
        this.patternView = patternView;
        this.segment = segment;
    }

    @Override
    public void run() {
        this.patternView.animateDot(this.patternView.dotAnimationFrom, this.patternView.dotAnimationTo, this.patternView.dotAnimationDuration, this.patternView.dotAnimationInterpolator, this.segment, null);
    }
}
