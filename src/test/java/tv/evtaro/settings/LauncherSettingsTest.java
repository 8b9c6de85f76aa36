/*
 * Tests the settings screen that MENU opens on an activated box. settings() brings the box there,
 * and open() focuses a labelled item with Remote.select, presses DPAD_CENTER and waits for the
 * screen it leads to. The tests check the shown device info and the sub-screens, and that system
 * settings and the hotspot channel sit behind the service password. They also cover the parental
 * password change handled by the middleware stub, the activation reset, and free (lite) mode's
 * menu toggles and saved URLs. The free mode test alone starts from an unactivated box.
 */
package tv.evtaro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import tv.evtaro.android.Alarms;
import tv.evtaro.android.HotspotChannelList;
import tv.evtaro.android.LanguageChooser;
import tv.evtaro.android.Launcher;
import tv.evtaro.android.LauncherSettings;
import tv.evtaro.android.Numpad;
import tv.evtaro.android.PVRTasks;
import tv.evtaro.android.ServiceTypeChooser;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Device;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class LauncherSettingsTest {
    static Host settings() throws Exception {
        Host host = Box.activated();
        host.press("MENU");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        return host;
    }

    /**
     * Remote.select presses forward up to 20 times, then back up to 20, and fails with "no item …"
     * if the text never gets the focus. The item name is also the assertion message here.
     */
    static void open(Host host, String item, Class<? extends android.app.Activity> screen) {
        Remote.select(host, item);
        host.press("DPAD_CENTER");
        assertTrue(item, host.waitFor(screen, 5000));
    }

    @Test
    public void showsTheBoxAndOpensUpdatesAlarmsRecordingsAndLanguages() throws Exception {
        Host host = settings();
        // Exactly one focused text, "Language", so no other item may hold the focus on opening.
        assertEquals(List.of("Language"), host.focusedTexts()); // the focus it asks for in onCreate
        List<String> texts = host.visibleTexts();
        assertTrue(texts.contains(Device.FIRMWARE_VERSION)); // the firmware the box runs
        assertTrue(texts.contains("1.0"));
        assertTrue(texts.contains(Build.MODEL + " (" + Build.PRODUCT + ")"));
        // The JVM host may have no eth0. In that case the address list is empty and the check is
        // skipped. Otherwise, each non-loopback IPv4 address must appear as "address (eth0)"
        // somewhere in the newline-joined texts.
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        for (InetAddress address : eth0 == null ? Collections.<InetAddress>emptyList() : Collections.list(eth0.getInetAddresses()))
            if (address instanceof Inet4Address && !address.isLoopbackAddress())
                assertTrue(String.join("\n", texts).contains(address.getHostAddress() + " (eth0)"));

        Remote.select(host, "Check for updates");
        host.press("DPAD_CENTER");
        assertTrue(host.waitForText("No firmware update is available", 10000));
        // DPAD_CENTER dismisses the "no update" message and returns to the settings.
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));

        open(host, "Alarms", Alarms.class);
        host.press("BACK");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        open(host, "Recordings", PVRTasks.class);
        assertTrue(host.visibleTexts().contains("No recordings")); // a new box has none
        host.press("BACK");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));

        open(host, "Language", LanguageChooser.class);
        assertTrue(host.visibleTexts().contains("Deutsch"));
        // Picks the language two rows below the focused one; choosing returns straight to the
        // settings.
        host.keys("DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
    }

    @Test
    public void systemSettingsAndTheHotspotChannelAskTheServicePassword() throws Exception {
        ShadowBuild.setManufacturer("Geniatech"); // the hotspot channel is offered on Geniatech boxes
        Host host = settings();
        open(host, "System settings", Numpad.class);
        // After the wrong password the Numpad is gone, so the item is opened again for the right
        // one.
        Box.enter(host, "9999");
        assertTrue(host.waitForText("The service password is incorrect", 5000));
        open(host, "System settings", Numpad.class);
        Box.enter(host, "1234"); // the provider's personnel password
        assertTrue(host.waitUntil(() -> !host.outside.isEmpty(), 5000));
        // The right password leaves the app with the platform's Settings action, recorded as the
        // first outside intent.
        assertEquals(Settings.ACTION_SETTINGS, host.outside.get(0).getAction());

        open(host, "Wi-Fi hotspot channel", Numpad.class);
        Box.enter(host, "1234");
        assertTrue(host.waitFor(HotspotChannelList.class, 5000));
        // Channel 6 is checked at first; two rows down and DPAD_CENTER store 8, which the reopened
        // list then shows checked.
        assertEquals("6", checkedChannel(host));
        host.keys("DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        open(host, "Wi-Fi hotspot channel", Numpad.class);
        Box.enter(host, "1234");
        assertTrue(host.waitFor(HotspotChannelList.class, 5000));
        assertEquals("8", checkedChannel(host));
    }

    /**
     * Returns the name of the last laid-out row whose checkbox is visible, or null if none is.
     * Only rows the list has created as child views are looked at.
     */
    static String checkedChannel(Host host) {
        ViewGroup list = host.top().findViewById(R.id.hotspot_channel_list_view);
        String checked = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE)
                checked = ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString();
        return checked;
    }

    @Test
    public void theParentalPasswordIsChangedOnTheMiddleware() throws Exception {
        Host host = settings();
        open(host, "Parental password", Numpad.class);
        assertTrue(host.visibleTexts().contains("Enter the parental password"));
        // The Numpad stays open on each wrong step: "0000" passes, and the next entry "1111"
        // becomes the new password.
        Box.enter(host, "0000"); // the subscriber's password at the stand-in
        assertTrue(host.waitForText("Enter a new parental password", 10000));
        Box.enter(host, "1111");
        assertTrue(host.waitForText("The password is changed", 10000));

        open(host, "Parental password", Numpad.class);
        Box.enter(host, "0000");
        // Once changed, "0000" is refused, yet the prompt remains, so "1111" can be entered
        // without reopening.
        assertTrue(host.waitForText("Wrong parental password", 10000));
        Box.enter(host, "1111");
        assertTrue(host.waitForText("Enter a new parental password", 10000));
    }

    @Test
    public void resettingTheActivationStartsTheActivationAgain() throws Exception {
        Host host = settings();
        open(host, "Activation", tv.evtaro.android.Confirmation.class);
        // Confirming the reset removes the stored certificate.der and reopens the language chooser
        // in activation mode.
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(LanguageChooser.class, 5000));
        assertTrue(host.top().getIntent().getBooleanExtra(LanguageChooser.KEY_ACTIVATION_MODE, false));
        assertFalse(host.app().getFileStreamPath("certificate.der").exists());
    }

    @Test
    public void freeModeSavesTheListUrlsAndHidesRadioAndAppsInTheMenu() throws Exception {
        // An unactivated box: DPAD_CENTER on its first screen leads to the service type choice.
        Host host = Box.boot();
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(ServiceTypeChooser.class, 5000));
        host.keys("DPAD_DOWN,DPAD_DOWN,DPAD_CENTER"); // lite: no provider
        assertTrue(host.waitForText("Radio", 15000));
        assertTrue(host.visibleTexts().contains("Applications"));
        host.press("MENU");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        // Free mode shows the channel list URL it uses for TV.
        assertTrue(host.visibleTexts().contains("http://cluster-core.iptv/downloadChannelList.php?type=tv"));

        // Each hide item toggles in place, so the settings stay on top and the label flips to
        // "Show …".
        open(host, "Hide radio in the menu", LauncherSettings.class);
        assertTrue(host.visibleTexts().contains("Show radio in the menu"));
        open(host, "Hide applications in the menu", LauncherSettings.class);
        Remote.select(host, R.id.update_url);
        Remote.type(host, "http://mw.iptv/update.zip");
        // OK saves the typed update URL and the toggles, then returns to the Launcher. The
        // Launcher drops "Radio" and "Applications" but keeps "TV guide".
        open(host, "OK", Launcher.class);
        assertTrue(host.waitUntil(() -> !host.visibleTexts().contains("Radio"), 5000));
        assertFalse(host.visibleTexts().contains("Applications"));
        assertTrue(host.visibleTexts().contains("TV guide"));

        host.press("MENU");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        assertTrue(host.visibleTexts().contains("http://mw.iptv/update.zip"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app());
        // The radio list URL is in the preferences too, the same address as the TV one but with
        // type=radio.
        assertEquals("http://cluster-core.iptv/downloadChannelList.php?type=radio", prefs.getString("radio stations url", null));
    }
}
