/*
 * Exercises two launcher screens through remote key presses: the application folder, once with the
 * provider's app list and once with the provider open to all apps, and the file manager over a
 * real folder under /storage on the machine running the test. Apps are installed with
 * Remote.install before the box is activated. Launches that leave the app are checked through the
 * intents collected in host.outside, in launch order. The file manager test creates its files
 * itself, and the @After method deletes them again.
 */
package tv.evtaro.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.AppFolder;
import tv.evtaro.android.FileManager;
import tv.evtaro.android.Numpad;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class AppsAndFilesTest {
    @Test
    public void theAppFolderListsTheInstalledAppsOfTheListAndGuardsTheSecuredOne() throws Exception {
        Remote.install("com.android.settings", "Settings", ".Settings", null);
        Remote.install("com.android.browser", "Browser", ".BrowserActivity", null);
        Remote.install("com.example.game", "Game", ".Main", null); // installed, not in the list
        Host host = Box.activated();
        Remote.selectInRow(host, "Applications");
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(AppFolder.class, 5000));
        assertTrue(host.waitForText("Browser", 5000));
        List<String> texts = host.visibleTexts();
        assertTrue(texts.containsAll(Arrays.asList("Settings", "Browser", "IPTV")));
        // Game is installed but missing from the folder, which shows that the folder lists only
        // the apps named by the provider's list.
        assertFalse(texts.contains("Game"));

        host.press("DPAD_CENTER"); // Settings, secured by the list
        assertTrue(host.waitFor(Numpad.class, 5000));
        // The numpad password has to be typed before the Settings launch is expected.
        Box.enter(host, "1234");
        // host.outside grows by one intent per launch, so the second launch is read at index 1.
        assertTrue(host.waitUntil(() -> host.outside.size() == 1, 5000));
        assertEquals("com.android.settings", host.outside.get(0).getComponent().getPackageName());
        host.keys("DPAD_RIGHT,DPAD_CENTER"); // Browser opens without a password
        assertTrue(host.waitUntil(() -> host.outside.size() == 2, 5000));
        assertEquals("com.android.browser", host.outside.get(1).getComponent().getPackageName());
    }

    @Test
    public void aProviderOpenToAllAppsListsEveryInstalledAppAndStillGuardsTheSystemSettings() throws Exception {
        Remote.install("com.android.settings", "Settings", ".Settings", null);
        Remote.install("com.example.game", "Game", ".Main", null);
        Host host = Box.activated("26840"); // applications: all
        Remote.selectInRow(host, "Applications");
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(AppFolder.class, 5000));
        assertTrue(host.waitForText("Game", 5000));
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Settings", "IPTV")));
        Remote.selectInRow(host, "Game");
        host.press("DPAD_CENTER");
        assertTrue(host.waitUntil(() -> host.outside.size() == 1, 5000));
        assertEquals("com.example.game", host.outside.get(0).getComponent().getPackageName());
        Remote.selectInRow(host, "Settings");
        host.press("DPAD_CENTER");
        // With every app shown, Settings still asks for the numpad password.
        assertTrue(host.waitFor(Numpad.class, 5000));
    }

    /** The device's storage: the app browses /storage, so a folder of it is made on this machine. */
    static final File ROOT = new File("/storage"), USB = new File(ROOT, "usb-evtaro-test");
    /**
     * Set only when the test itself creates /storage, so the cleanup deletes /storage only then
     * and leaves an existing one in place.
     */
    boolean madeRoot;

    @After
    public void removeStorage() throws Exception {
        if (USB.exists())
            try (var files = Files.walk(USB.toPath())) {
                // Paths are deleted in reverse order so each file and subfolder goes before its
                // parent, because a folder can be deleted only once it is empty.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        if (madeRoot)
            ROOT.delete();
    }

    @Test
    public void theFileManagerBrowsesStorageFoldersFirstInNaturalOrderAndOpensFilesWithTheirViewer() throws Exception {
        // Recorded before anything is written, since mkdirs below would create /storage.
        madeRoot = !ROOT.exists();
        // Names mix case and digits: the expected order puts folders first, ignores case (Movies
        // before music) and compares numbers by value (clip2 before clip10).
        for (String name : new String[] {"music/a.mp3", "Movies/x.mkv", "clip10.ts", "clip2.ts", "notes.qqq"}) {
            File file = new File(USB, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {0x47});
        }
        Remote.install("com.example.player", "Player", ".Play", "video/*");
        Host host = Box.activated();
        shadowOf(host.app()).checkActivities(true); // an intent nothing handles fails, as on a device
        Remote.selectInRow(host, "Files");
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(FileManager.class, 5000));
        assertTrue(host.visibleTexts().contains("/storage"));
        Remote.select(host, USB.getName());
        host.press("DPAD_CENTER");
        assertTrue(host.waitForText(USB.getPath(), 5000));
        List<String> texts = host.visibleTexts();
        // After the path header the list starts with .. for the parent, then folders, then files.
        assertEquals(Arrays.asList("..", "Movies", "music", "clip2.ts", "clip10.ts", "notes.qqq"),
                texts.subList(texts.indexOf(USB.getPath()) + 1, texts.size()));

        Remote.select(host, "clip2.ts");
        host.press("DPAD_CENTER");
        assertTrue(host.waitUntil(() -> host.outside.size() == 1, 5000));
        Intent view = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + USB + "/clip2.ts", view.getDataString());
        assertEquals("video/*", view.getType());

        Remote.select(host, "notes.qqq");
        host.press("DPAD_CENTER");
        // No app handles this file, and activity checking is on, so the app shows this message.
        assertTrue(host.waitForText("No application can open this file", 5000));
        host.press("BACK");
        assertTrue(host.waitUntil(() -> host.visibleTexts().contains("/storage"), 5000));
        // Going back to /storage leaves the focus on the folder that was opened.
        assertEquals(USB.getName(), Remote.focused(host).get(0));
    }
}
