/*
 * Stand-in for the timed-text cue of a renamed ijkplayer (native, not served): the text of one
 * subtitle cue, taken from android.media.TimedText by abMediaPlayer.
 */
package com.android.media.video.player;

public final class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
