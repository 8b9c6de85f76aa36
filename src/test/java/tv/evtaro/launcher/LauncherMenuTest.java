/*
 * Drives the launcher's menu row with the remote's keys: opening the TV guide and coming back,
 * confirming a reboot, handing Settings and the browser to activities outside the app, and
 * scrolling the row with its arrow buttons. The key sequences depend on the order of the row's
 * items and on the row wrapping around, so each step moves from the item the previous step left
 * focused.
 */
package tv.evtaro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import tv.evtaro.android.Confirmation;
import tv.evtaro.android.Launcher;
import tv.evtaro.android.TvGuide;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class LauncherMenuTest {
    @Test
    public void itemsOpenTheirActivityPackageSettingsAndRebootAndTheArrowsScrollTheRow() throws Exception {
        // the browser the menu names, installed on this box
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        // A MAIN activity with the LAUNCHER category, registered before the box comes up, so the
        // package manager can resolve the browser when its menu item is chosen.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, main);
        Host host = Box.activated();

        host.keys("DPAD_RIGHT,DPAD_CENTER"); // TV guide
        assertTrue(host.waitFor(TvGuide.class, 5000));
        assertEquals("TV guide", host.top().getIntent().getStringExtra("title"));
        host.press("BACK");
        assertTrue(host.waitFor(Launcher.class, 5000));

        host.keys("DPAD_LEFT,DPAD_LEFT,DPAD_CENTER"); // TV guide, TV, Reboot (the row wraps)
        assertTrue(host.waitFor(Confirmation.class, 5000));
        assertTrue(host.visibleTexts().contains("Reboot the set-top box?"));
        host.press("DPAD_CENTER"); // OK
        assertTrue(host.waitFor(Launcher.class, 5000));
        PowerManager power = (PowerManager) host.app().getSystemService(Context.POWER_SERVICE);
        // Confirming with OK reboots once through the power manager, whose shadow counts the
        // reboot instead of going down.
        assertEquals(1, shadowOf(power).getTimesRebooted());

        host.keys("DPAD_LEFT,DPAD_LEFT,DPAD_CENTER"); // Reboot, Settings
        // host.outside holds the intents sent outside the app in the order they were sent: index 0
        // is the settings intent and index 1 the browser's.
        assertEquals(Settings.ACTION_SETTINGS, host.outside.get(0).getAction());
        host.keys("DPAD_LEFT,DPAD_CENTER"); // Browser
        assertEquals(browser, host.outside.get(1).getComponent());
        // The browser opens the home page URL without the lang and rand parameters that the home
        // page view adds.
        assertEquals("http://middleware-host.example/android/home.html", host.outside.get(1).getDataString());

        // The arrows scroll the gallery's parent, not the gallery itself, so the offset is read
        // from the parent.
        View row = (View) host.top().findViewById(R.id.gallery).getParent();
        int scroll = row.getScrollX();
        host.top().findViewById(R.id.left_arrow).performClick();
        // One click moves the row 160 px either way: from an offset of 320, left gives 160 and
        // right brings it back to 320, so the pair leaves the row where it started.
        assertEquals(scroll - 160, row.getScrollX());
        host.top().findViewById(R.id.right_arrow).performClick();
        assertEquals(scroll, row.getScrollX());
    }
}
