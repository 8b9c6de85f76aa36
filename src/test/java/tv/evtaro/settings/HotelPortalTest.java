package tv.evtaro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.LauncherSettings;
import tv.evtaro.android.TvPlayer;
import tv.evtaro.android.WebPortal;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class HotelPortalTest {
    /** The hotel provider of the stand-in (hotel mode, the box registers by its MAC address). */
    static final String HOTEL = "26836", PORTAL = "https://middleware-host.example/android/portal/";

    static Host hotelBox() throws Exception {
        Host host = Box.boot();
        MiddlewareStub.setReservation(0, "");
        Box.chooseProvider(host, HOTEL);
        // the first room status (vacant) restarts the Launcher, which opens the portal again
        assertTrue(host.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(host.app())
                .getLong("reservation_id", -1) == 0, 15000));
        host.settle(500);
        assertTrue(Box.waitUntil(host, () -> host.top() instanceof WebPortal, 5000));
        return host;
    }

    static String page(Host host) {
        return ((WebView) host.top().findViewById(R.id.web)).getUrl();
    }

    /** Calls the portal's bridge object the way the page's JavaScript does: Android.name(), on the bridge's thread. */
    static void js(Host host, String name) throws Exception {
        Object android = shadowOf((WebView) host.top().findViewById(R.id.web)).getJavascriptInterface("Android");
        Method method = android.getClass().getMethod(name);
        method.setAccessible(true);
        Thread bridge = new Thread(() -> {
            try {
                method.invoke(android);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        host.settle(300);
    }

    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(message));
    }

    @Test
    public void checkInAndOutFollowTheRoomStatusOfThePortal() throws Exception {
        Host host = hotelBox();
        assertEquals(PORTAL + "/vacant", page(host));

        // five minutes without a key in a vacant room: the JVM's clock can't be moved on, so the
        // time of the last key is moved back instead
        Field lastKey = WebPortal.class.getDeclaredField("lastTimeKeyDown");
        lastKey.setAccessible(true);
        lastKey.setLong(null, System.currentTimeMillis() - 5 * 60 * 1000);
        assertTrue(host.waitUntil(() -> logged("evtaro.WebPortal", "hotel auto invoke standby TV"), 5000));
        assertTrue(host.waitUntil(() -> DeviceEventsTest.cec("standby TV through CEC"), 5000));

        MiddlewareStub.setReservation(7, "Mr Smith");
        js(host, "refreshHotelStatus");
        assertTrue(host.waitFor(Launcher.class, 15000)); // restarted, showing the menu
        assertTrue(host.waitForText("TV guide", 10000));
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(host.app()).getString("applicationLocale", null));
        host.press("MENU"); // the guest's parental password was cleared at the middleware
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        Remote.select(host, "Parental password");
        host.press("DPAD_CENTER");
        assertTrue(host.waitForText("Enter a new parental password", 10000));
        host.keys("BACK,BACK");
        assertTrue(host.waitFor(Launcher.class, 5000));

        // the screen comes on: the room's info channel plays
        host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(host.waitFor(TvPlayer.class, 5000));
        assertEquals("http://media-server.example/media/live-101.ts", host.top().getIntent().getStringExtra("stream_url"));

        MiddlewareStub.setReservation(0, "");
        WebPortal.refreshHotelStatus(); // the room status poll of every minute, now
        assertTrue(host.waitFor(WebPortal.class, 15000));
        assertEquals(PORTAL + "/vacant", page(host));
    }
}
