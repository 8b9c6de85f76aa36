/*
 * Checks the full card-and-PIN activation. Box.activated drives the box through it; afterwards the
 * certificate file must exist among the app's files and the Launcher must show its Movies entry.
 */
package tv.evtaro.activation;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class ActivationTest {
    @Test
    public void cardAndPinActivateTheBoxAndTheLauncherShowsTheMenu() throws Exception {
        Host host = Box.activated();
        assertTrue(host.app().getFileStreamPath("certificate.der").exists());
        assertTrue(host.visibleTexts().contains("Movies"));
    }
}
