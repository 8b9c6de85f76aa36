package tv.evtaro.android.subtitle;

/**
 * A point on the film's time line, as written in a subtitle file.
 */
public class Time {
    private final int milliseconds;

    public Time(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    public int getMilliseconds() {
        return milliseconds;
    }
}
