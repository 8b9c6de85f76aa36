/*
 * Checks the local-provider row of the service-type chooser. The box asks for an access card
 * number and a PIN, and Box.CARD with Box.PIN activates it. The Launcher then shows its TV guide
 * entry, and the default preferences record the provider id as local provider.
 */
package tv.evtaro.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.ServiceTypeChooser;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class LocalProviderTest {
    @Test
    public void localProviderComesFromTheLocalMiddlewareAndActivatesWithCardAndPin() throws Exception {
        Host host = Box.boot();
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(ServiceTypeChooser.class, 5000));
        host.keys("DPAD_DOWN,DPAD_CENTER"); // second row: local provider
        assertTrue(host.waitForText("access card number", 10000));
        Box.enter(host, Box.CARD);
        assertTrue(host.waitForText("PIN", 10000));
        Box.enter(host, Box.PIN);
        // Going from the PIN to the Launcher gets 15 s, longer than the 10 s given to each prompt.
        assertTrue(host.waitFor(Launcher.class, 15000));
        assertTrue(host.waitForText("TV guide", 15000));
        assertEquals("local provider",
                PreferenceManager.getDefaultSharedPreferences(host.app()).getString("provider id", null));
    }
}
