/*
 * Checks the install timing chosen by update flag 4. After a download without a prompt (32 | 4 =
 * 36), the box must not reboot within 20 s but must within a further 20 s, with the recovery boot
 * command naming /cache/update.zip.
 */
package tv.evtaro.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.host.Device;
import tv.evtaro.host.Host;
import tv.evtaro.host.ShadowRecoverySystem;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class FirmwareInstallFlagsTest {
    @Before
    @After
    public void clearUpdates() {
        Device.clearUpdates();
    }

    /** An update downloaded without a prompt (32) under the given install flags; the box's power manager. */
    static PowerManager downloaded(Host host, long flags) {
        // Sets firmware 1.0.0 and starts the check from the settings, then waits up to 15 s for a
        // non-empty update.zip in CACHE. It returns the power manager, whose shadow counts
        // reboots.
        Device.firmware("1.0.0");
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putLong("update flags", 32 | flags).commit();
        FirmwareCheckTest.checkUpdates(host);
        assertTrue(host.waitUntil(() -> new File(Device.CACHE, "update.zip").length() > 0, 15000));
        return host.app().getSystemService(PowerManager.class);
    }

    @Test
    public void immediateInstallsThirtySecondsAfterTheDownload() throws Exception {
        Host host = FirmwareCheckTest.activatedPastTheFirstCheck();
        PowerManager power = downloaded(host, 4);
        // The 20 s settle and the following 20 s wait bracket the thirty seconds in the test's
        // name: a reboot before the first fails, and one after both fails.
        host.settle(20000);
        assertEquals(0, shadowOf(power).getTimesRebooted());
        assertTrue(host.waitUntil(() -> shadowOf(power).getTimesRebooted() > 0, 20000));
        assertTrue(ShadowRecoverySystem.bootCommand.contains("--update_package=/cache/update.zip\n"));
    }
}
