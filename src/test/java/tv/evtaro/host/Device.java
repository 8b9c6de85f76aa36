package tv.evtaro.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.provider.Settings;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for parts of the set-top box that the host has not: the firmware it runs (the system
 * property ro.fwversion, which Robolectric leaves empty: BuildProperties; a new box runs the version that
 * stubs/data/firmware.properties serves, so it is up to date), its /cache partition and the
 * storage of a Geniatech 495x (/mnt/sdcard), where the app downloads firmware updates and leaves
 * its marker for the next start: the host's /cache and /mnt/sdcard (shared by every box the host
 * runs at a time, so only a test that updates firmware empties them); and its alarm sound (the default alarm ringtone: a minute of sound that
 * Robolectric's MediaPlayer plays, at the alarm stream's full volume).
 */
public class Device {
    public static final String FIRMWARE_VERSION = "2.0.0";
    public static final File CACHE = new File("/cache");
    public static final File SDCARD = new File("/mnt/sdcard");

    public static void boot() {
        firmware(FIRMWARE_VERSION);
        CACHE.mkdirs();
        SDCARD.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
    }

    /** Removes the firmware updates, their markers and recovery's command. */
    public static void clearUpdates() {
        for (File dir : new File[] {CACHE, SDCARD})
            for (String name : new String[] {"update.zip", "update.zip.installed", "recovery/command"})
                new File(dir, name).delete();
    }

    /** The version of the firmware the box runs. */
    public static void firmware(String version) {
        BuildProperties.fwversion = version;
    }

    /**
     * The firmware's build property ro.fwversion: the box keeps it as long as it runs that firmware.
     * Robolectric reloads its own properties when a test ends, where an earlier box's update check
     * that was still running read none and offered an update over the next test's screens.
     */
    @Implements(value = SystemProperties.class, isInAndroidSdk = false)
    public static class BuildProperties extends ShadowSystemProperties {
        static volatile String fwversion = FIRMWARE_VERSION;

        @Implementation
        protected static String native_get(String key) {
            return native_get(key, "");
        }

        @Implementation
        protected static String native_get(String key, String def) {
            return key.equals("ro.fwversion") ? fwversion : ShadowSystemProperties.native_get(key, def);
        }
    }

    /**
     * The box's framework configuration where it is not the one Robolectric loads: a box driven by a
     * remote is out of touch mode from the start (config_defaultInTouchMode, which a view asks
     * before its window is shown), so the focus a screen asks for in onCreate holds.
     */
    @Implements(Resources.class)
    public static class Framework extends ShadowResources {
        static int defaultInTouchMode;
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            if (defaultInTouchMode == 0)
                defaultInTouchMode = Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android");
            return id != defaultInTouchMode && reflector(Booleans.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Booleans {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
