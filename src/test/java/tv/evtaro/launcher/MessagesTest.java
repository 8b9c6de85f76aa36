/*
 * Waits for the first poll to deliver the middleware's welcome message as a popup, then checks
 * that the portal's session cookie is set for the web pages and that Hide returns to the launcher.
 */
package tv.evtaro.launcher;

import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.PopupMessage;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class MessagesTest {
    /** The minutely poll: the portal's cookie for the web pages, then the new messages as popups. */
    @Test
    public void newMessagesOfTheMiddlewarePopUpAndHide() throws Exception {
        Host host = Box.activated();
        // 70 seconds covers one full minutely period plus a margin before the popup is due.
        assertTrue(host.waitFor(PopupMessage.class, 70000));
        assertTrue(host.visibleTexts().contains("Welcome to Evtaro TV!"));
        assertTrue(CookieManager.getInstance().getCookie("https://middleware-host.example/android/portal").contains("session=10001"));
        host.press("DPAD_CENTER"); // Hide
        assertTrue(host.waitFor(Launcher.class, 5000));
    }
}
