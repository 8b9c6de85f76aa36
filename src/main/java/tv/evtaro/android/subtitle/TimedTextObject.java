package tv.evtaro.android.subtitle;

import java.util.TreeMap;

/**
 * A parsed subtitle file: the captions keyed by their start in milliseconds, so the player finds
 * the caption to show with floorKey(position).
 */
public class TimedTextObject {
    public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
    /** Set by the player to the language the file was chosen for. */
    public String language;
    /** The problems met while parsing, one per line; the blocks they name were skipped. */
    public String warnings = "";
}
