/*
 * Exposes the audio session id that an equalizer attaches to.
 */
package app.music.core.audio.helper;

/**
 * A player whose audio session an equalizer can attach to.
 */
public interface AudioEffectImpl {
    int getAudioSessionId();
}
