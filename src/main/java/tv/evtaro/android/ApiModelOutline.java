/*
 * Static helpers that forward to Android and ExoPlayer calls: one builds a notification channel
 * from an id, name and importance, one sets gesture exclusion rectangles on a time bar, and two
 * have empty bodies.
 */
package tv.evtaro.android;

import android.app.NotificationChannel;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import java.util.List;

public final class ApiModelOutline {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void setGestureExclusionRects(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void doNothing() {}

    public static void doNothingAlso() {}
}
