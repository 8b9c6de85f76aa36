/*
 * Checks what the launcher does when the middleware refuses its menu: it shows Retry and a network
 * message, with no spinner and no items. Once the stub answers again, pressing OK on Retry loads
 * the menu and removes the button.
 */
package tv.evtaro.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class MenuRetryTest {
    @Test
    public void withoutItsMenuTheLauncherOffersRetryWhichLoadsItOnceTheServerAnswers() throws Exception {
        MiddlewareStub.refuse("/android/menu.xml", true);
        Host host = Box.activate();
        assertTrue(host.waitForText("Retry", 10000));
        // Waiting a second gives a delayed spinner time to appear, so its absence below is not
        // just a check made too early.
        host.settle(1000); // the spinner's delay
        assertFalse(host.top().findViewById(R.id.progress).isShown());
        assertTrue(host.visibleTexts().contains("The network is unavailable"));
        assertFalse(host.visibleTexts().contains("TV guide"));

        MiddlewareStub.refuse("/android/menu.xml", false);
        host.press("DPAD_CENTER");
        assertTrue(host.waitForText("TV guide", 10000));
        assertFalse(host.visibleTexts().contains("Retry"));
    }
}
