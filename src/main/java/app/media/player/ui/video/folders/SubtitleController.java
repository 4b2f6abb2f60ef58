/*
 * Reads a SubRip file once into two index-aligned lists, one of cue start and end times and one of
 * cue text. It then answers lookups for a video position shifted by the delay. The constructor
 * does all the parsing, and getText scans the cues in file order.
 */
package app.media.player.ui.video.folders;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The video player's subtitle controller: the cues of a SubRip (.srt) file and the delay (ms)
 * by which they are shown later (positive) or earlier (negative) than the video.
 */
public class SubtitleController {
    /**
     * Hours may have any number of digits, the millisecond separator may be a comma or a dot, and
     * spaces around the arrow are optional.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})");

    public final String path;
    public long delay;
    private final List<long[]> times = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public SubtitleController(String path, long delay) throws IOException {
        this.path = path;
        this.delay = delay;
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path)))) {
            String line;
            // text is null outside a cue: a timing line opens a cue and a blank line closes it.
            // This skips index numbers and stray lines between cues.
            StringBuilder text = null;
            while ((line = reader.readLine()) != null) {
                Matcher m = TIMES.matcher(line);
                if (m.find()) {
                    times.add(new long[]{millis(m, 1), millis(m, 5)});
                    text = new StringBuilder();
                    // An empty text is added at once, so times and texts keep the same length even
                    // for a cue with no text lines.
                    texts.add("");
                } else if (text != null && !line.trim().isEmpty()) {
                    if (text.length() > 0) text.append("<br>");
                    text.append(line.trim());
                    // The entry is rewritten after each line, so a two-line cue reads
                    // first<br>second.
                    texts.set(texts.size() - 1, text.toString());
                } else {
                    text = null;
                }
            }
        }
    }

    private static long millis(Matcher m, int group) {
        // Example: 01:02:03,456 gives ((1*60+2)*60+3)*1000+456 = 3723456.
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
    }

    public int getCueCount() {
        return times.size();
    }

    /** The text (HTML) shown at the given video position, or "" between cues. */
    public String getText(long positionMs) {
        // With delay 500, position 2000 looks up 1500, so cues appear half a second later. End
        // times are exclusive, and the first matching cue wins when cues overlap.
        long t = positionMs - delay;
        for (int i = 0; i < times.size(); i++) {
            if (t >= times.get(i)[0] && t < times.get(i)[1]) return texts.get(i);
        }
        return "";
    }
}
