/*
 * Checks the Check for updates button of the Launcher settings and holds helpers that the other
 * firmware tests share. With the default setup, the check reports no update. An empty update URL
 * is reported as not set, an unresolvable host as a network error, and update flags 16 remove the
 * button from the settings.
 */
package tv.evtaro.firmware;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.LauncherSettings;
import tv.evtaro.host.Box;
import tv.evtaro.host.Device;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class FirmwareCheckTest {
    @Before
    public void clearUpdates() {
        Device.clearUpdates();
    }

    /**
     * An activated box past the check of the app's first start (15 s after it), which found it up to
     * date: what a test's firmware and flags bring is the test's own check's.
     */
    static Host activatedPastTheFirstCheck() throws Exception {
        // Waits until 17 s after this helper began, two seconds past the 15 s first check. That
        // check has then finished before a test changes the firmware or flags.
        long start = System.currentTimeMillis();
        Host host = Box.activated();
        host.waitUntil(() -> System.currentTimeMillis() > start + 17000, 17000);
        return host;
    }

    /** From the Launcher: the settings (MENU), then their "Check for updates" button. */
    static void checkUpdates(Host host) {
        host.press("MENU");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        host.settle(1000);
        // Leaves waiting for the check's outcome to the caller.
        host.select("Check for updates", "DPAD_DOWN");
    }

    @Test
    public void checkForUpdatesTellsNoUpdateUrlNotSetAndNetworkErrorsAndTheFlagsHideIt() throws Exception {
        Host host = Box.activated();
        checkUpdates(host);
        assertTrue(host.awaitMessage("No firmware update is available", 10000));
        // Two BACKs close the message and then the settings, back to the Launcher.
        host.keys("BACK,BACK");
        assertTrue(host.waitFor(tv.evtaro.android.Launcher.class, 5000));

        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putString("update url", "").commit();
        checkUpdates(host);
        assertTrue(host.waitForText("The firmware update URL is not set", 10000));

        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putString("update url", "http://update-server.invalid/update.zip").commit();
        // DPAD_CENTER runs another check without reopening the settings, now with a .invalid host,
        // which cannot resolve.
        host.keys("DPAD_CENTER");
        assertTrue(host.waitForText("Network error", 10000));

        host.keys("BACK");
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putLong("update flags", 16).commit();
        host.press("MENU");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        host.settle(1000);
        assertFalse(host.visibleTexts().contains("Check for updates"));
    }
}
