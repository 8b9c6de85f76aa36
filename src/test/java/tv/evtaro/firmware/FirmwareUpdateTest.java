/*
 * Checks the prompted update path. With firmware 1.0.0, the settings' check offers a download, and
 * pressing it fetches update.zip into CACHE. A second prompt asks before installing, and accepting
 * reboots once for a recovery update, with the package in the boot command and an installed marker
 * written. After the firmware is set to Device.FIRMWARE_VERSION, init at start must remove both
 * the marker and the package.
 */
package tv.evtaro.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.FirmwareUpdate;
import tv.evtaro.host.Device;
import tv.evtaro.host.Host;
import tv.evtaro.host.ShadowRecoverySystem;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class FirmwareUpdateTest {
    @Before
    @After
    public void clearUpdates() {
        Device.clearUpdates();
    }

    @Test
    public void anUpdateIsDownloadedVerifiedAndInstalledByRecoveryAfterThePromptsAndCleanedAtTheNextStart() throws Exception {
        Host host = FirmwareCheckTest.activatedPastTheFirstCheck();
        Device.firmware("1.0.0");
        FirmwareCheckTest.checkUpdates(host);
        assertTrue(host.awaitMessage("A firmware update is available. Download it?", 10000));
        assertTrue(host.visibleTexts().contains("Download"));
        host.press("DPAD_CENTER");
        // the provider's flags (1) ask before installing
        assertTrue(host.awaitMessage("The firmware update is downloaded. Install it now?", 15000));
        File update = new File(Device.CACHE, "update.zip");
        assertTrue(update.length() > 0);
        host.press("DPAD_CENTER");

        PowerManager power = host.app().getSystemService(PowerManager.class);
        assertTrue(host.waitUntil(() -> shadowOf(power).getTimesRebooted() > 0, 5000));
        // Exactly one reboot is expected, and its reason is the recovery update.
        assertEquals(List.of(PowerManager.REBOOT_RECOVERY_UPDATE), shadowOf(power).getRebootReasons());
        assertTrue(ShadowRecoverySystem.bootCommand.contains("--update_package=/cache/update.zip\n"));
        File marker = new File(Device.CACHE, "update.zip.installed");
        assertTrue(marker.exists());

        // the box comes back with the new firmware: at its start the updater clears what recovery used
        Device.firmware(Device.FIRMWARE_VERSION);
        FirmwareUpdate.init(host.app());
        // The cleanup is polled for up to 20 s rather than checked once, since init does not
        // finish it before returning.
        assertTrue(host.waitUntil(() -> !marker.exists() && !update.exists(), 20000));
    }
}
