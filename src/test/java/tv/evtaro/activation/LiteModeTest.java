/*
 * Checks the lite row of the service-type chooser. From the first screen, OK opens the chooser,
 * and its third row goes straight to the Launcher with no card or PIN. The provider id and menu
 * URL are then read from the default preferences, and no certificate file may exist.
 */
package tv.evtaro.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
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
public class LiteModeTest {
    @Test
    public void liteModeTakesTheProviderFromTheAppsAssetAndNeedsNoCertificate() throws Exception {
        Host host = Box.boot();
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(ServiceTypeChooser.class, 5000));
        host.keys("DPAD_DOWN,DPAD_DOWN,DPAD_CENTER"); // third row: lite, "no provider"
        assertTrue(host.waitFor(Launcher.class, 10000));
        assertTrue(host.waitForText("TV guide", 15000));
        // Lite mode records its provider in the default shared preferences, under the keys the
        // test reads back by name; null is returned for a missing key and fails the comparison.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app());
        assertEquals("no provider", prefs.getString("provider id", null));
        // the menu URL of assets/iptv-provider.xml
        assertEquals("http://media-server.example/android/menu.xml", prefs.getString("menu url", null));
        assertFalse(host.app().getFileStreamPath("certificate.der").exists());
    }
}
