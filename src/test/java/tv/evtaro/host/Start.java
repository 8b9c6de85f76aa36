package tv.evtaro.host;

import android.os.Build;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import tv.evtaro.stubs.MiddlewareStub;

/**
 * The start: boots the app in its host like a new box, starts HOME (Launcher) and plays the keys
 * given with -Dkeys=KEY,KEY,... (names of KeyEvent.KEYCODE_*: DPAD_DOWN, DPAD_CENTER, MENU, BACK,
 * 0-9, ...), writing a PNG of the screen and printing its texts after each key, into
 * target/screens/. -Dwait=ms sets the time the app gets after each key (default 3000).
 * Run: mvn -q test -Dtest=Start -Dkeys=... (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.SCREEN)
// the JDK's TLS, as the box's: Conscrypt's engine socket on the host blocks available() while the
// binary transport's reader waits, so the app's middleware requests over it would never be sent
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    /** A 1280x720 television, the resolution the app draws for. */
    public static final String SCREEN = "w1280dp-h720dp-land-television-mdpi";

    @After
    public void removeStick() throws Exception {
        UsbStorage.remove();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MiddlewareStub.start();
        UsbStorage.plugIn(); // a USB stick in the box (for time shift and recordings)
        Codecs.register();
        long wait = Long.getLong("wait", 3000);
        String keys = System.getProperty("keys", "");
        File screens = new File("target/screens");
        Host host = new Host();
        host.startHome();
        host.settle(wait);
        report(host, new File(screens, "00-start.png"), "start");
        int step = 1;
        for (String key : keys.split(",")) {
            if (key.trim().isEmpty())
                continue;
            host.press(key.trim());
            host.settle(wait);
            report(host, new File(screens, String.format("%02d-%s.png", step++, key.trim())), key.trim());
        }
    }

    static void report(Host host, File png, String step) throws Exception {
        host.screenshot(png);
        List<String> texts = host.visibleTexts();
        System.out.println("=== " + step + ": " + host.top().getClass().getSimpleName() + " (" + png + ")");
        for (String text : texts)
            System.out.println("    " + text.replace('\n', ' '));
    }
}
