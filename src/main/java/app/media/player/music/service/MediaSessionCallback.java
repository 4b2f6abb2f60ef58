package app.media.player.music.service;

import android.support.v4.media.session.MediaSessionCompat;

import vqp.cod.live.audio.service.PlaybackService;

/**
 * Transport commands from the media session (lock screen, headset buttons, Bluetooth, the
 * notification) go to the service.
 */
public class MediaSessionCallback extends MediaSessionCompat.Callback {

    private final PlaybackService service;

    public MediaSessionCallback(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void onPlay() {
        service.play();
    }

    @Override
    public void onPause() {
        service.pause();
    }

    @Override
    public void onSkipToNext() {
        service.next(true);
    }

    @Override
    public void onSkipToPrevious() {
        service.previous(true);
    }

    @Override
    public void onSeekTo(long position) {
        service.seek((int) position);
    }

    @Override
    public void onStop() {
        service.stopPlayback();
    }
}
