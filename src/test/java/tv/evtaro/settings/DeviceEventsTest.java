/*
 * Tests how the box reacts to system and remote events. It drives an activated box through screen
 * off and on broadcasts, the hotspot state broadcast, the key event receiver broadcast and a raw
 * scan code, then checks which screen is on top, what preference was stored and which outside
 * packages were started. CEC control is checked through Robolectric's log rather than the device.
 * The app logs its intent, and the next logged exception must name the missing CEC node. The
 * launch helper and cec are static so other test classes can reuse them.
 */
package tv.evtaro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.LauncherSettings;
import tv.evtaro.android.Numpad;
import tv.evtaro.android.Shop;
import tv.evtaro.android.TvPlayer;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class DeviceEventsTest {
    /** The CEC node is the device's; this host has none, so the app's attempt to open it is what shows. */
    static boolean cec(String message) {
        // Scans the "Application" log in order. For each entry whose text contains the message, it
        // looks only at later entries for a throwable whose message starts with the CEC node path.
        // A null throwable message becomes "null" through String.valueOf, so it never matches.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Application");
        for (int i = 0; i < logs.size(); i++)
            if (logs.get(i).msg.contains(message))
                for (ShadowLog.LogItem next : logs.subList(i + 1, logs.size()))
                    if (next.throwable != null && String.valueOf(next.throwable.getMessage()).startsWith("/sys/class/amhdmitx/amhdmitx0/cec"))
                        return true;
        // Reached when the message was never logged, or no later CEC failure followed it;
        // waitUntil keeps polling until then.
        return false;
    }

    @Test
    public void screenOffGoesHomeInStandbyAndScreenOnResumesTheLastChannel() throws Exception {
        // Opening the settings first gives screen off a screen other than the Launcher to leave.
        Host host = Box.activated("26837"); // its start launcher mode: resume_last_channel
        host.press("MENU");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));

        // Screen off must replace the settings with the Launcher (home) and then try to put the TV
        // on standby over CEC.
        host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(host.waitFor(Launcher.class, 5000));
        assertTrue(host.waitUntil(() -> cec("standby TV through CEC"), 5000));
        // Screen on must start the player and try to wake the TV; with nothing watched yet, the
        // player still opens.
        host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(host.waitFor(TvPlayer.class, 5000));
        assertTrue(host.waitUntil(() -> cec("wakeup TV through CEC"), 5000));

        // Switching to channel 3 makes it the last channel, so after the next off/on cycle the
        // player must show "3: Evtaro Kids" again.
        host.press("3");
        assertTrue(host.waitForText("3: Evtaro Kids", 5000));
        host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(host.waitFor(Launcher.class, 5000));
        host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(host.waitFor(TvPlayer.class, 5000));
        assertTrue(host.waitForText("3: Evtaro Kids", 5000));
    }

    @Test
    public void screenOnPlaysTheProvidersDefaultChannel() throws Exception {
        // With this provider the screen on broadcast alone opens the player, and the stream
        // asserted below is that provider's default channel.
        Host host = Box.activated("26840");
        host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(host.waitFor(TvPlayer.class, 5000));
        assertEquals("http://media-server.example/media/live-102.ts", host.top().getIntent().getStringExtra("stream_url"));
    }

    @Test
    public void theHotspotStateIsStoredForTheNextStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // what the system's Wi-Fi service broadcasts (WifiManager.EXTRA_WIFI_AP_STATE, WIFI_AP_STATE_ENABLED/DISABLED)
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        // Nothing else pumps the main looper here, so the receiver only runs once it is idled.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The defaults are opposite in the two assertions (false here, true below), so each passes
        // only if the receiver actually wrote the value: true for state 13, false for state 11.
        assertTrue(prefs.getBoolean("enable_wifi_ap_on_startup", false));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("enable_wifi_ap_on_startup", true));
    }

    /**
     * Sends an explicit broadcast to the app's key event receiver naming the package to start,
     * then lets the host settle 300 ms so the Numpad or the launch can happen.
     */
    static void launch(Host host, String packageName) {
        host.app().sendBroadcast(new Intent().setClassName(host.app(), "tv.evtaro.android.Application$KeyEventReceiver")
                .putExtra("package", packageName));
        host.settle(300);
    }

    @Test
    public void theKeyEventReceiverLaunchesAPackageBehindTheServicePassword() throws Exception {
        Host host = Box.activated();
        // not installed: the right password launches nothing, and the box goes on
        launch(host, "com.android.settings");
        // The password is asked before the receiver knows whether the package exists.
        assertTrue(host.waitFor(Numpad.class, 5000));
        Box.enter(host, "1234");
        host.settle(500);
        // host.outside collects intents that left the app; it stays empty because the package is
        // not installed yet.
        assertTrue(host.outside.isEmpty());
        // Registers both packages with launcher activities in Robolectric's package manager, so
        // the next launches resolve.
        Remote.install("com.android.settings", "Settings", ".Settings", null);
        Remote.install("com.android.browser", "Browser", ".BrowserActivity", null);
        launch(host, "com.android.settings");
        assertTrue(host.waitFor(Numpad.class, 5000));
        // A wrong service password shows the error and starts nothing; the receiver must be
        // triggered again for a new try.
        Box.enter(host, "9999");
        assertTrue(host.waitForText("The service password is incorrect", 5000));
        assertTrue(host.outside.isEmpty());
        launch(host, "com.android.settings");
        assertTrue(host.waitFor(Numpad.class, 5000));
        Box.enter(host, "1234");
        // Only after the right password does exactly one outside intent appear, aimed at the
        // settings package.
        assertTrue(host.waitUntil(() -> host.outside.size() == 1, 5000));
        assertEquals("com.android.settings", host.outside.get(0).getComponent().getPackageName());

        // The browser starts with no Numpad at all, which makes the outside list grow to two.
        launch(host, "com.android.browser"); // not secured in the applications list
        assertTrue(host.waitUntil(() -> host.outside.size() == 2, 5000));
        assertEquals("com.android.browser", host.outside.get(1).getComponent().getPackageName());
    }

    @Test
    public void theShopKeyOfAGeniatechRemoteOpensTheShop() throws Exception {
        // The manufacturer is set before the box starts, so the app sees a Geniatech device from
        // the beginning.
        ShadowBuild.setManufacturer("Geniatech");
        Host host = Box.activated();
        // KeyEvent's last argument is the scan code; the key code is unknown, so only the scan
        // code can identify the key, and both down and up are sent.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) // scan code 241, the remote's shop key
            host.top().dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 241));
        assertTrue(host.waitFor(Shop.class, 5000));
        assertTrue(host.visibleTexts().contains("Shop"));
        // The Shop screen gets its logo through the "logo url" extra.
        assertTrue(host.top().getIntent().getStringExtra("logo url").endsWith("images/logo-shop.png"));
    }
}
