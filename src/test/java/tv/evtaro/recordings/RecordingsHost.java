package tv.evtaro.recordings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import tv.evtaro.host.Box;
import tv.evtaro.host.Codecs;
import tv.evtaro.host.Host;
import tv.evtaro.host.UsbStorage;

/** The box of the recording tests: a USB stick in it, decoders; a user who hides the welcome. */
class RecordingsHost {
    /** An activated box with a USB stick, on the Launcher. */
    static Host box() throws Exception {
        UsbStorage.plugIn();
        Codecs.register();
        return Box.activated();
    }

    /** Presses the keys, hiding the welcome first. */
    static void keys(Host host, String keys) {
        Box.keys(host, keys, 300);
    }

    static void await(Host host, String what, BooleanSupplier condition, long millis) {
        boolean met = Box.waitUntil(host, condition, millis);
        assertTrue(what + " " + host.visibleTexts(), met);
    }

    static void awaitText(Host host, String text, long millis) {
        await(host, text, () -> host.visibleTexts().stream().anyMatch(t -> t.contains(text)), millis);
    }

    /**
     * The screen's frames for a third of a second: a device draws them, Robolectric does not, and
     * the spinners of the pickers turn only as they are drawn.
     */
    static void frames(Host host) {
        View decor = host.top().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Turns the focused spinner from one value to another: the remote's up gives less, down more. */
    static void turn(Host host, int from, int to) {
        spin(host, to > from ? "DPAD_DOWN" : "DPAD_UP", Math.abs(to - from));
    }

    static void spin(Host host, String key, int times) {
        for (int i = 0; i < times; i++) {
            Box.hideWelcome(host);
            host.press(key);
            frames(host);
        }
    }

    static File[] files(File dir, String regex) {
        File[] files = dir.listFiles((d, name) -> name.matches(regex));
        return files == null ? new File[0] : files;
    }
}
