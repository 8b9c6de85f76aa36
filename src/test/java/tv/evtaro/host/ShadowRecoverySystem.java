package tv.evtaro.host;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * A plain stand-in for the device's recovery, which the host has not (Robolectric has no shadow
 * of RecoverySystem; the real one checks the package against the device's OTA certificates and
 * reboots through the recovery service). verifyPackage checks what the host can check of an OTA
 * package: a whole zip whose every entry reads back with its CRC, carrying the OTA metadata.
 * installPackage leaves recovery's command in the bootloader control block (here bootCommand)
 * and reboots into recovery, which ShadowPowerManager records; as on the box, the call does not
 * come back (the box goes down: the calling thread waits for good).
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    /** What the bootloader control block holds for recovery, null until installPackage. */
    public static volatile String bootCommand;

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
            File deviceCertsZipFile) throws IOException, GeneralSecurityException {
        boolean metadata = false;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(packageFile))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                zip.transferTo(OutputStream.nullOutputStream()); // a CRC mismatch throws here
                metadata |= entry.getName().equals("META-INF/com/android/metadata");
            }
        }
        if (!metadata)
            throw new SignatureException("not an OTA package: " + packageFile);
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        bootCommand = "boot-recovery\n--update_package=" + packageFile.getCanonicalPath()
                + "\n--locale=" + Locale.getDefault().toLanguageTag() + "\n";
        context.getSystemService(PowerManager.class).reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // still going down
            }
        }
    }

    @Resetter
    public static void reset() {
        bootCommand = null;
    }
}
