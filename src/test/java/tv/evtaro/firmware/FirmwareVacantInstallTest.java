/*
 * Checks that a box, once a firmware update is downloaded, reboots into recovery with no key
 * pressed in between, reading the reboots through Robolectric's PowerManager shadow.
 */
package tv.evtaro.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.host.Device;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

/** A box of its own: the updater thread of a box that installed stays down with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class FirmwareVacantInstallTest {
    /**
     * Runs both before and after each test: /cache and /mnt/sdcard are shared by every box the
     * host runs, so a leftover update would carry into the next test.
     */
    @Before
    @After
    public void clearUpdates() {
        Device.clearUpdates();
    }

    @Test
    public void vacantInstallsAtOnceWhenNoGuestHoldsTheRoom() throws Exception {
        Host host = FirmwareCheckTest.activatedPastTheFirstCheck();
        PowerManager power = FirmwareInstallFlagsTest.downloaded(host, 2);
        assertTrue(host.waitUntil(() -> shadowOf(power).getTimesRebooted() > 0, 10000));
        // The first reboot must carry the recovery-update reason, not a plain restart.
        assertEquals(PowerManager.REBOOT_RECOVERY_UPDATE, shadowOf(power).getRebootReasons().get(0));
    }
}
