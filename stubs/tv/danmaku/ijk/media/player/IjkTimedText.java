/*
 * Stand-in for the timed-text cue of ijkplayer (native, not served): the text of one
 * subtitle cue, taken from android.media.TimedText by IjkMediaPlayer.
 */
package tv.danmaku.ijk.media.player;

public final class IjkTimedText {
    private final String text;

    /**
     * Holds the text only; ijkplayer's cue also carries its bounds as a Rect.
     */
    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
