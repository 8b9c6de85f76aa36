package tv.evtaro.host;

import java.io.File;

import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Stand-in for parts of the set-top box that the host has not: the firmware it runs (the system
 * property ro.fwversion, which Robolectric leaves empty; a new box runs the version that
 * stubs/data/firmware.properties serves, so it is up to date), its /cache partition and the
 * storage of a Geniatech 495x (/mnt/sdcard), where the app downloads firmware updates and leaves
 * its marker for the next start: the host's /cache and /mnt/sdcard, emptied of an earlier box's
 * files when a box boots.
 */
public class Device {
    public static final String FIRMWARE_VERSION = "2.0.0";
    public static final File CACHE = new File("/cache");
    public static final File SDCARD = new File("/mnt/sdcard");

    public static void boot() {
        firmware(FIRMWARE_VERSION);
        for (File dir : new File[] {CACHE, SDCARD}) {
            dir.mkdirs();
            for (String name : new String[] {"update.zip", "update.zip.installed", "recovery/command"})
                new File(dir, name).delete();
        }
    }

    /** The version of the firmware the box runs. */
    public static void firmware(String version) {
        ShadowSystemProperties.override("ro.fwversion", version);
    }
}
