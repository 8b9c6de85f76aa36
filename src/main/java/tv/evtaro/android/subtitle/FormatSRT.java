package tv.evtaro.android.subtitle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SubRip (.srt) file. Blocks are separated by blank lines; each has an index line, a
 * "hh:mm:ss,mmm --> hh:mm:ss,mmm" line and one or more text lines. The file is read as UTF-8.
 */
public class FormatSRT {
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3}).*");

    public TimedTextObject parseFile(InputStream is) throws IOException {
        TimedTextObject tto = new TimedTextObject();
        StringBuilder warnings = new StringBuilder();
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            String line = reader.readLine();
            if (line != null && line.startsWith("\uFEFF"))
                line = line.substring(1);
            while (line != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    line = reader.readLine();
                    continue;
                }
                int blockStart = reader.getLineNumber();
                Matcher times = TIMES.matcher(line);
                if (times.matches()) {
                    warnings.append("line ").append(blockStart).append(": caption without index\n");
                } else {
                    if (!line.matches("\\d+"))
                        warnings.append("line ").append(blockStart).append(": index expected, found \"").append(line).append("\"\n");
                    line = reader.readLine();
                    times = TIMES.matcher(line == null ? "" : line.trim());
                    if (!times.matches()) {
                        warnings.append("line ").append(reader.getLineNumber()).append(": timecode expected, block skipped\n");
                        // Skips the rest of the block up to the next blank line.
                        while (line != null && !line.trim().isEmpty())
                            line = reader.readLine();
                        continue;
                    }
                }
                Caption caption = new Caption();
                caption.start = new Time(toMilliseconds(times, 1));
                caption.end = new Time(toMilliseconds(times, 5));
                StringBuilder content = new StringBuilder();
                line = reader.readLine();
                while (line != null && !line.trim().isEmpty()) {
                    if (content.length() > 0)
                        content.append("<br />");
                    content.append(line.trim());
                    line = reader.readLine();
                }
                caption.content = content.toString();
                if (caption.end.getMilliseconds() < caption.start.getMilliseconds())
                    warnings.append("line ").append(blockStart).append(": caption ends before it starts\n");
                int key = caption.start.getMilliseconds();
                Caption other = tto.captions.get(key);
                if (other != null) {
                    // Two captions starting together are shown together.
                    warnings.append("line ").append(blockStart).append(": same start as an earlier caption, joined\n");
                    other.content = other.content + "<br />" + caption.content;
                    if (caption.end.getMilliseconds() > other.end.getMilliseconds())
                        other.end = caption.end;
                } else {
                    tto.captions.put(key, caption);
                }
            }
        } finally {
            reader.close();
        }
        tto.warnings = warnings.toString();
        return tto;
    }

    /** Hours, minutes, seconds and milliseconds from four groups of m starting at group. */
    private static int toMilliseconds(Matcher m, int group) {
        String ms = m.group(group + 3);
        // "5" after the comma is read as 500 ms, as in a decimal fraction.
        while (ms.length() < 3)
            ms = ms + "0";
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(ms);
    }
}
