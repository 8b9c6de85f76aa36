package tv.evtaro.shop;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import tv.evtaro.android.PopupMessage;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;

/**
 * An activated box whose screen has no touch: views are out of touch mode from the start, so a
 * button an activity focuses in onCreate keeps the focus as on the box (Robolectric takes a phone's
 * touch mode until a window is attached). Its remote hides a message that pops up over the screen
 * (the stand-in's start-up message) before the next key, as a viewer does.
 */
class RemoteBox {
    /** Places of the stand-in's menu items, counted from TV. */
    static final int SHOP = 4, ACCOUNT = 5;

    /** Stand-in for the box's display: views never in touch mode, attached to a window or not. */
    @Implements(View.class)
    public static class ShadowNoTouchView extends ShadowView {
        @Implementation
        protected static boolean isInTouchMode() {
            return false;
        }
    }

    /** An activated box with the Launcher's menu item at the given place opened. */
    static Host open(int place, Class<? extends Activity> screen) throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Host host = Box.activated();
        keys(host, "DPAD_RIGHT,".repeat(place) + "DPAD_CENTER");
        assertTrue(waitFor(host, screen));
        return host;
    }

    static void keys(Host host, String names) {
        for (String name : names.split(",")) {
            hidePopups(host);
            host.press(name);
            host.settle(150);
        }
    }

    static void hidePopups(Host host) {
        while (host.top() instanceof PopupMessage) {
            host.press("BACK");
            host.settle(200);
        }
    }

    static boolean waitFor(Host host, Class<? extends Activity> screen) {
        return host.waitUntil(() -> {
            hidePopups(host);
            return screen.isInstance(host.top());
        }, 10000);
    }

    /** Waits until the screen shows all the texts; fails with what it shows. */
    static void expect(Host host, String... texts) {
        List<String> shown = new ArrayList<>();
        host.waitUntil(() -> {
            hidePopups(host);
            shown.clear();
            shown.addAll(host.visibleTexts());
            return shown.containsAll(List.of(texts));
        }, 10000);
        assertTrue(List.of(texts) + " not in " + shown, shown.containsAll(List.of(texts)));
    }

    static boolean waitForToast(Host host, String text) {
        return host.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }
}
