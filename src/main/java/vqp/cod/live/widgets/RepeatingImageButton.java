/*
 * Turns a long press into a stream of timed callbacks. performLongClick starts a runnable that
 * reposts itself on the view's message queue, and onTouchEvent removes it when the finger lifts or
 * the gesture is cancelled. With the default 500 ms, the listener sees repeat 0 at about 0 ms,
 * then repeat 1 at 500 ms, repeat 2 at 1000 ms, and so on.
 */
package vqp.cod.live.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that, held down, calls its repeatListener every repeatInterval ms with the time
 * it has been held and the number of the repeat; a short tap is a plain click.
 */
public class RepeatingImageButton extends AppCompatImageButton {

    public interface RepeatListener {
        void onRepeat(View v, long duration, int repeatCount);
    }

    public RepeatListener repeatListener;
    public long repeatInterval = 500;
    private long startTime;
    private int repeatCount;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // Ends the loop without reposting once the button is no longer pressed, even if no up
            // event removed the callback.
            if (!isPressed()) return;
            if (repeatListener != null) {
                repeatListener.onRepeat(RepeatingImageButton.this, SystemClock.elapsedRealtime() - startTime, repeatCount++);
            }
            // repeatInterval is read on every repost, so a change takes effect from the next
            // repeat.
            postDelayed(this, repeatInterval);
        }
    };

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    /**
     * A long press starts the repeats; returning true keeps the release from also clicking.
     */
    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(repeater);
        }
        return super.onTouchEvent(event);
    }
}
