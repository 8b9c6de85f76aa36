/*
 * Sends a sequence of operator pushes through MiddlewareStub to one activated box and checks each
 * push's effect before the next one: a message popup, a timed advertising banner, starting an
 * activity by class name, uploading logs, a reboot, and playing a stream whose status is reported
 * back. The pushes arrive asynchronously, so each check polls with a timeout instead of asserting
 * at once.
 */
package tv.evtaro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import tv.evtaro.android.Account;
import tv.evtaro.android.Launcher;
import tv.evtaro.android.PopupMessage;
import tv.evtaro.android.TvPlayer;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Codecs;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

/** What the operator sends the box over the binary transport, one push after the other. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class PushesTest {
    @Test
    public void messageAdvertisingStartLogsRebootAndPlay() throws Exception {
        Codecs.register(); // the box plays what it is told to
        // the box's log, as its logcat (src/test/bin) hands it out
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.txt"), true);
        Host host = Box.activated();

        assertEquals(1, MiddlewareStub.pushMessage("Hello from <b>Evtaro</b>"));
        assertTrue(host.waitFor(PopupMessage.class, 5000));
        // The bold tags in the pushed text are dropped, so the visible text is the plain words.
        assertTrue(host.visibleTexts().contains("Hello from Evtaro"));
        host.press("DPAD_CENTER"); // Hide
        assertTrue(host.waitFor(Launcher.class, 5000));

        MiddlewareStub.pushAdvertising("Films for free tonight", 20);
        assertTrue(host.waitUntil(() -> advertising(host).isShown(), 5000));
        assertTrue(shadowOf(advertising(host)).getLastLoadDataWithBaseURL().data.contains("Films for free tonight"));
        // The banner was pushed with 20 seconds; advancing the main looper's clock by exactly that
        // runs its hiding, and the poll then sees it gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(host.waitUntil(() -> !advertising(host).isShown(), 5000));

        MiddlewareStub.pushStart(Account.class.getName());
        assertTrue(host.waitFor(Account.class, 5000));
        host.press("BACK");
        assertTrue(host.waitFor(Launcher.class, 5000));

        MiddlewareStub.pushLogsRequest(7);
        // The logs push is answered with two uploads, keyed logcat and dmesg; the logcat one must
        // hold the app's own line about receiving the request, taken from target/logcat.txt.
        assertTrue(host.waitUntil(() -> MiddlewareStub.receivedLogs().size() == 2, 10000));
        Map<String, String> logs = MiddlewareStub.receivedLogs();
        assertTrue(logs.get("logcat").contains("EVENT_REQUIRED_LOGS received"));
        assertTrue(logs.get("dmesg").contains("Linux version"));

        MiddlewareStub.pushReboot();
        PowerManager power = (PowerManager) host.app().getSystemService(Context.POWER_SERVICE);
        // Polls until the power manager's shadow has counted the reboot, because the push is
        // handled asynchronously.
        assertTrue(host.waitUntil(() -> shadowOf(power).getTimesRebooted() == 1, 5000));

        String stream = "http://media-server.example/media/live-102.ts";
        // 5 and 9 are the sid and id that the status reply checked below must carry.
        MiddlewareStub.pushPlay(stream, 5, 9);
        assertTrue(host.waitFor(TvPlayer.class, 5000));
        // The player gets the pushed URL as its stream_url extra; the status reply then gets the
        // longest wait of the test, 15 seconds.
        assertEquals(stream, host.top().getIntent().getStringExtra("stream_url"));
        // EVENT_STATUS of the play command (sid 5, id 9): success
        assertTrue(host.waitUntil(() -> MiddlewareStub.received().contains("131366/131728/133321 {131152=9, 131218=32768031, 132183=5}"), 15000));
    }

    /**
     * Looks up the view in whatever activity is on top at each call, so the condition lambdas
     * above read the current view on every poll.
     */
    static WebView advertising(Host host) {
        return host.top().findViewById(R.id.advertising_message);
    }
}
