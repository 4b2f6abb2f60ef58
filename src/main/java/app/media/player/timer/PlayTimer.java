/*
 * Keeps a play time that can be paused and resumed.
 */
package app.media.player.timer;

/**
 * Wall-clock time a song has been heard: playedTime holds the finished stretches, and while
 * running the stretch since startTime is added on top. The service locks on the timer.
 */
public class PlayTimer {
    public long startTime;
    public long playedTime;
    public boolean running;

    public synchronized long elapsedTime() {
        // Example: playedTime 5000, started at 1000, and now 4000 gives 8000; when stopped it
        // stays 5000.
        return running ? playedTime + System.currentTimeMillis() - startTime : playedTime;
    }
}
