/*
 * Checks that the launcher's refresh broadcast reloads a menu that failed to load: with menu.xml
 * refused the launcher shows Retry, and once the stub serves it again, the broadcast alone brings
 * up the TV guide item, with no key pressed.
 */
package tv.evtaro.launcher;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Launcher;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class MenuRefreshTest {
    @Test
    public void theRefreshBroadcastReloadsTheMenu() throws Exception {
        MiddlewareStub.refuse("/android/menu.xml", true);
        Host host = Box.activate();
        assertTrue(host.waitForText("Retry", 10000));

        MiddlewareStub.refuse("/android/menu.xml", false);
        // what the settings send when they change what the menu shows
        host.app().sendBroadcast(new Intent(Launcher.ACTION_REFRESH_LAUNCHER_MENU));
        assertTrue(host.waitForText("TV guide", 10000));
    }
}
