/*
 * Declares what the music service asks of its player: whether it is playing now, and the two
 * callbacks it makes when a song ends.
 */
package app.media.player.music.service.engine;

/**
 * The music service's player.
 */
public interface MediaEngine {

    boolean isPlaying();

    /**
     * What the player reports to the service when a song finishes.
     */
    interface Listener {
        /** The song ended and nothing was queued after it. */
        void onTrackEnded();

        /** The song ended and the queued (gapless) song took over. */
        void onTrackWentToNext();
    }
}
