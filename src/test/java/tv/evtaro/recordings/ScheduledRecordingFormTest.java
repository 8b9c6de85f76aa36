package tv.evtaro.recordings;

import static org.junit.Assert.assertTrue;
import static tv.evtaro.recordings.RecordingsHost.*;

import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import tv.evtaro.android.AddScheduledRecording;
import tv.evtaro.android.PVRTasks;
import tv.evtaro.android.TvGuide;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.host.UsbStorage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@ConscryptMode(ConscryptMode.Mode.OFF) // as Start: the binary transport needs the JDK's TLS on the host
public class ScheduledRecordingFormTest {
    @After
    public void removeStick() throws Exception {
        UsbStorage.remove();
    }

    /** Presses OK (focused) and expects the form to stay with the message. */
    static void refused(Host host, String message) {
        keys(host, "DPAD_CENTER");
        awaitText(host, message, 3000);
        assertTrue(host.top() instanceof AddScheduledRecording);
    }

    @Test
    public void theFormTakesOnlyAWindowEndingLaterAtMost24HoursLongAndFree() throws Exception {
        Host host = box();
        keys(host, "DPAD_RIGHT,DPAD_CENTER");
        await(host, "guide", () -> host.top() instanceof TvGuide, 10000);
        await(host, "programme details", () -> host.visibleTexts().indexOf("Evtaro One") == 1, 10000);
        keys(host, "DPAD_DOWN,DPAD_DOWN,DPAD_DOWN"); // the web channel, without a guide
        // the guide's window on to tomorrow 0:00 (from the hour its header begins with, which the clock
        // may have passed): the form proposes 1:00 - 2:00 tomorrow
        String first = ((TextView) host.top().getWindow().getDecorView().findViewWithTag("since+0")).getText().toString();
        for (int hour = Integer.parseInt(first.split(":")[0]) + 1; hour <= 24; hour++) {
            keys(host, "DPAD_RIGHT");
            String last = (hour + 2) % 24 + ":00"; // the header's third hour
            await(host, last, () -> host.top() instanceof TvGuide && host.visibleTexts().contains(last), 5000);
        }
        keys(host, "PROG_GREEN");
        await(host, "form", () -> host.top() instanceof AddScheduledRecording, 5000);
        List<String> form = host.visibleTexts();
        assertTrue(form.toString(), form.subList(form.indexOf("Start"), form.indexOf("OK")).toString()
                .matches("\\[Start, 0?1, :, 00, .*, End, 0?2, :, 00, .*"));

        keys(host, "DPAD_LEFT,DPAD_LEFT"); // from OK, the form's focus, to the end's hour
        spin(host, "DPAD_UP", 1); // 1:00 - 1:00
        keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT"); // OK
        refused(host, "The start time must be earlier than the end time");

        keys(host, "DPAD_LEFT,DPAD_LEFT");
        spin(host, "DPAD_DOWN", 1); // 1:00 - 2:00 again
        keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER"); // the dates
        keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_LEFT,DPAD_LEFT"); // the end's day
        spin(host, "DPAD_DOWN", 1); // ending a day later
        keys(host, "DPAD_RIGHT,DPAD_RIGHT");
        refused(host, "A recording cannot be longer than 24 hours");

        keys(host, "DPAD_LEFT,DPAD_LEFT");
        spin(host, "DPAD_UP", 3); // ending yesterday
        keys(host, "DPAD_RIGHT,DPAD_RIGHT");
        refused(host, "The end time must be later than now");

        keys(host, "DPAD_LEFT,DPAD_LEFT");
        spin(host, "DPAD_DOWN", 2); // 1:00 - 2:00 tomorrow
        keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER");
        await(host, "list", () -> host.top() instanceof PVRTasks, 5000);
        awaitText(host, "01:00 - 02:00     Evtaro Web", 3000);

        keys(host, "BACK");
        await(host, "guide", () -> host.top() instanceof TvGuide, 5000);
        keys(host, "PROG_GREEN");
        await(host, "form", () -> host.top() instanceof AddScheduledRecording, 5000);
        refused(host, "This recording overlaps another scheduled recording");
    }
}
