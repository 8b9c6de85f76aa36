/*
 * Checks a firmware update run from the updater's start-up init, with no user prompt. The box is
 * activated past the first start's check, set to firmware 1.0.0, and given update flags 32 | 8 =
 * 40. One init downloads update.zip into SDCARD. A second init reboots for a recovery update,
 * writes the package path to the recovery command file and leaves an installed marker beside the
 * package.
 */
package tv.evtaro.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import tv.evtaro.android.FirmwareUpdate;
import tv.evtaro.host.Device;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class FirmwareAtStartTest {
    /**
     * Runs both before and after each test, so Device.clearUpdates is applied around every test in
     * this class.
     */
    @Before
    @After
    public void clearUpdates() {
        Device.clearUpdates();
    }

    @Test
    public void aGeniatech495xChecksAtStartDownloadsWithoutPromptAndHandsTheUpdateToRecoveryAtTheNextStart() throws Exception {
        Host host = FirmwareCheckTest.activatedPastTheFirstCheck();
        // Setting the build's manufacturer and device is what sets this test apart from the other
        // firmware tests, which expect update.zip in CACHE. Here it is expected in SDCARD, and the
        // command names /data/media/0.
        ShadowBuild.setManufacturer("Amlogic");
        ShadowBuild.setDevice("stvs9");
        Device.firmware("1.0.0");
        // the provider's flags: download without asking (32), install at the next start (8)
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putLong("update flags", 32 | 8).commit();

        // the app starts again: its check finds the update and downloads it, nobody asked
        FirmwareUpdate.init(host.app());
        File update = new File(Device.SDCARD, "update.zip");
        assertTrue(host.waitUntil(() -> update.length() > 0, 25000));
        host.settle(1000);

        // and at its next start, verified, the update goes to recovery
        FirmwareUpdate.init(host.app());
        PowerManager power = host.app().getSystemService(PowerManager.class);
        assertTrue(host.waitUntil(() -> shadowOf(power).getTimesRebooted() > 0, 20000));
        assertEquals(List.of(PowerManager.REBOOT_RECOVERY_UPDATE), shadowOf(power).getRebootReasons());
        assertEquals("--update_package=/data/media/0/update.zip\n",
                Files.readString(new File(Device.CACHE, "recovery/command").toPath()));
        assertTrue(new File(Device.SDCARD, "update.zip.installed").exists());
    }
}
