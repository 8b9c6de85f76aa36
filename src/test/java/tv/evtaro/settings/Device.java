package tv.evtaro.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import tv.evtaro.host.Box;
import tv.evtaro.host.Host;

/**
 * The device's parts these tests need, as the host's stand-ins: the firmware version the box runs
 * (system property ro.fwversion, the same as the stand-in's update server offers, so no update is
 * pending), apps other than ours installed on it (Robolectric's package manager), and a remote
 * that moves the focus to a labelled item.
 */
class Device {
    /** A box that runs the current firmware, activated with card and PIN, on the Launcher. */
    static Host activated() throws Exception {
        Properties firmware = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(System.getProperty("stubs.dir", "stubs"), "data", "firmware.properties"))) {
            firmware.load(in);
        }
        ShadowSystemProperties.override("ro.fwversion", firmware.getProperty("version"));
        return Box.activated();
    }

    /** Installs a package with a launcher activity, and optionally a viewer for a MIME type. */
    static ComponentName install(String packageName, String label, String activity, String viewsType) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + activity);
        pm.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
        if (viewsType != null) {
            IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
            viewer.addCategory(Intent.CATEGORY_DEFAULT);
            viewer.addDataScheme("file");
            viewer.addDataType(viewsType);
            pm.addIntentFilterForActivity(component, viewer);
        }
        return component;
    }

    /** Moves the focus down (then up) until the item showing the text has it. */
    static void select(Host host, String text) {
        for (int i = 0; i < 30; i++) {
            View focused = host.top().getWindow().getDecorView().findFocus();
            if (focused instanceof TextView && ((TextView) focused).getText().toString().equals(text))
                return;
            host.press(i < 15 ? "DPAD_DOWN" : "DPAD_UP");
        }
        assertTrue("no item " + text, false);
    }
}
