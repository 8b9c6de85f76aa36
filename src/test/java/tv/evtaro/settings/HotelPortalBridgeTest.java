/*
 * Drives the hotel portal's JavaScript bridge on a hotel-mode box. It reuses HotelPortalTest's
 * helpers: hotelBox boots to the vacant portal, page reads the WebView's URL, and js invokes a
 * bridge method on a separate "JavaBridge" thread, then settles. The reservation set in
 * MiddlewareStub decides whether a status refresh shows the vacant portal or restarts into the
 * menu. Each step depends on the screen the previous one left on top.
 */
package tv.evtaro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.evtaro.settings.HotelPortalTest.PORTAL;
import static tv.evtaro.settings.HotelPortalTest.hotelBox;
import static tv.evtaro.settings.HotelPortalTest.js;
import static tv.evtaro.settings.HotelPortalTest.page;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.LanguageChooser;
import tv.evtaro.android.Launcher;
import tv.evtaro.android.Numpad;
import tv.evtaro.android.WebPortal;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

/** Apart from HotelPortalTest: the hotel engine lives in statics and threads, one per JVM as per process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class HotelPortalBridgeTest {
    @Test
    public void thePortalPageCallsTheBoxThroughItsBridge() throws Exception {
        Host host = hotelBox();
        // Three MENU presses on the portal open the Numpad for the service password.
        host.keys("MENU,MENU,MENU"); // the staff's status page, behind the service password
        assertTrue(host.waitFor(Numpad.class, 5000));
        Box.enter(host, "1234");
        assertTrue(host.waitFor(WebPortal.class, 5000));
        assertEquals(PORTAL + "status.php", page(host));

        WebView web = host.top().findViewById(R.id.web);
        // back is only meaningful once the WebView has history, so the test waits for canGoBack
        // before calling it.
        assertTrue(host.waitUntil(web::canGoBack, 5000));
        js(host, "back");
        assertEquals(PORTAL + "/vacant", page(host));
        js(host, "close"); // a vacant room keeps its portal
        // In a vacant room, close leaves the portal on top instead of leaving it.
        assertTrue(host.top() instanceof WebPortal);
        js(host, "showLanguageChooser");
        assertTrue(host.waitFor(LanguageChooser.class, 5000));
        host.press("BACK");
        assertTrue(host.waitFor(WebPortal.class, 5000));

        // A non-zero reservation id makes the room occupied; refreshHotelStatus then restarts the
        // app into the Launcher, which can take up to 15 s.
        MiddlewareStub.setReservation(8, "Ms Jones");
        js(host, "refreshHotelStatus");
        assertTrue(host.waitFor(Launcher.class, 15000));
        assertTrue(host.waitForText("TV guide", 10000));
        // Moves right along the menu row until "Portal" is focused; the occupied room's portal
        // opens at PORTAL + "/", not the vacant page.
        Remote.selectInRow(host, "Portal");
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(WebPortal.class, 5000));
        assertEquals(PORTAL + "/", page(host));
        js(host, "close"); // an occupied room goes back to the menu
        assertTrue(host.waitFor(Launcher.class, 5000));

        Remote.selectInRow(host, "Portal");
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(WebPortal.class, 5000));
        // resetActivation is guarded by the service password as well; once it is entered, the
        // LanguageChooser comes up flagged with activation mode.
        js(host, "resetActivation");
        assertTrue(host.waitFor(Numpad.class, 5000));
        Box.enter(host, "1234");
        assertTrue(host.waitFor(LanguageChooser.class, 10000)); // the activation starts again
        assertTrue(host.top().getIntent().getBooleanExtra(LanguageChooser.KEY_ACTIVATION_MODE, false));
    }
}
