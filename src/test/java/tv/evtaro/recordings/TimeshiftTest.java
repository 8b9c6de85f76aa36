package tv.evtaro.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.evtaro.recordings.RecordingsHost.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import tv.evtaro.android.TimeshiftPlayer;
import tv.evtaro.android.TvPlayer;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.host.UsbStorage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@ConscryptMode(ConscryptMode.Mode.OFF) // as Start: the binary transport needs the JDK's TLS on the host
public class TimeshiftTest {
    static final File DUMPS = new File(UsbStorage.MOUNT_POINT, "timeshift");

    @After
    public void removeStick() throws Exception {
        UsbStorage.remove();
    }

    /** The time the player's bar shows (k:mm:ss), as seconds of the day. */
    static int shownTime(Host host) {
        for (String text : host.visibleTexts())
            if (text.matches("\\d{1,2}:\\d\\d:\\d\\d"))
                return LocalTime.parse(text, DateTimeFormatter.ofPattern("H:mm:ss")).toSecondOfDay();
        throw new AssertionError("no time shown: " + host.visibleTexts());
    }

    static int secondOfDay(long unixSeconds) {
        return java.time.Instant.ofEpochSecond(unixSeconds).atZone(ZoneId.systemDefault()).toLocalTime().toSecondOfDay();
    }

    /** The seconds from one second of the day to another, the nearer way round (across midnight too). */
    static int after(int from, int to) {
        return Math.floorMod(to - from + 43200, 86400) - 43200;
    }

    @Test
    public void pausedLiveTvIsRecordedToTheStickAndPlaysBackFromWhereItPaused() throws Exception {
        Host host = box();
        keys(host, "DPAD_CENTER");
        await(host, "TV", () -> host.top() instanceof TvPlayer, 10000);
        // Evtaro Kids has no TVoD archive: the middleware refuses the pause ticket
        keys(host, "3");
        awaitText(host, "3: Evtaro Kids", 5000);
        host.settle(3000); // watching it a little
        keys(host, "MENU");
        awaitText(host, "Pause", 3000);
        keys(host, "DPAD_CENTER");
        await(host, "dump", () -> files(DUMPS, "103\\.ts\\.\\d+").length == 1, 15000);
        File dump = files(DUMPS, "103\\.ts\\.\\d+")[0];
        long start = Long.parseLong(dump.getName().substring(7));
        host.settle(6000);
        String index = Files.readAllLines(new File(dump + ".idx").toPath()).get(0); // "<unix s>: <bytes>"
        assertTrue(index, index.matches("\\d+: \\d+") && Long.parseLong(index.split(":")[0]) - start <= 1);

        keys(host, "DPAD_CENTER"); // Play
        await(host, "playback", () -> host.top() instanceof TimeshiftPlayer, 10000);
        await(host, "position", () -> host.visibleTexts().stream().anyMatch(t -> t.matches("\\d+:\\d\\d:\\d\\d")), 5000);
        int paused = secondOfDay(start);
        assertTrue(after(paused, shownTime(host)) <= 3);
        // the local web server streams the dump from that time, the obfuscation undone
        try (InputStream in = new URL("http://127.0.0.1:8080/103.ts?time=" + start).openStream()) {
            byte[] packets = in.readNBytes(376);
            assertEquals(0x47, packets[0]);
            assertEquals(0x47, packets[188]);
        }

        keys(host, "DPAD_RIGHT"); // forward: as far as recorded, i.e. up to now
        host.settle(2500);
        int forward = after(paused, shownTime(host));
        assertTrue(forward > 5 && forward <= after(paused, secondOfDay(System.currentTimeMillis() / 1000)));
        keys(host, "DPAD_LEFT"); // back: not before the pause
        host.settle(2500);
        int back = after(paused, shownTime(host));
        assertTrue(back >= 0 && back <= 3);

        keys(host, "BACK");
        await(host, "dumps cleared", () -> files(DUMPS, "103\\.ts\\..*").length == 0, 5000);
    }
}
