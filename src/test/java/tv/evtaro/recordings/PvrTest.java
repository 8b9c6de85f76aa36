package tv.evtaro.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.evtaro.recordings.RecordingsHost.*;

import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import tv.evtaro.android.AddScheduledRecording;
import tv.evtaro.android.Confirmation;
import tv.evtaro.android.PVRTasks;
import tv.evtaro.android.TimeshiftPlayer;
import tv.evtaro.android.TvGuide;
import tv.evtaro.android.TvProgramAlarmDialog;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.host.UsbStorage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@ConscryptMode(ConscryptMode.Mode.OFF) // as Start: the binary transport needs the JDK's TLS on the host
public class PvrTest {
    static final File PVR = new File(UsbStorage.MOUNT_POINT, "pvr");

    @After
    public void removeStick() throws Exception {
        UsbStorage.remove();
    }

    static void confirm(Host host, String question) {
        await(host, question, () -> host.top() instanceof Confirmation && host.visibleTexts().contains(question), 5000);
        keys(host, "DPAD_CENTER"); // OK
        await(host, "list", () -> host.top() instanceof PVRTasks, 5000);
    }

    /** Goes down the list to the row showing the text (the list is rebuilt as tasks change, and the focus with it). */
    static void select(Host host, String text) {
        await(host, text, () -> {
            View focused = host.top().getWindow().getDecorView().findFocus();
            if (focused instanceof TextView && ((TextView) focused).getText().toString().contains(text))
                return true;
            host.press("DPAD_DOWN");
            return false;
        }, 5000);
    }

    static String store() throws Exception {
        return new String(Files.readAllBytes(new File(PVR, "pvr_tasks").toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The days from the date the form shows to the calendar's. */
    static int days(String shown, Calendar to) throws Exception {
        SimpleDateFormat date = new SimpleDateFormat("dd MMM yyyy");
        return Math.round((date.parse(date.format(to.getTime())).getTime() - date.parse(shown).getTime()) / 86400000f);
    }

    @Test
    public void recordingsFromTheGuideAreStoredOnTheStickRunAtTheirTimeAndAreKeptInTheList() throws Exception {
        // the window entered in the form below starts some minutes from now, clear of the next
        // programme, which begins at the hour: close to the hour, the test starts after it
        Box.clearOfTheHour(360);
        Host host = box();
        keys(host, "DPAD_RIGHT,DPAD_CENTER");
        await(host, "guide", () -> host.top() instanceof TvGuide, 10000);
        await(host, "programme details", () -> host.visibleTexts().indexOf("Evtaro One") == 1, 10000);
        String now = "Evtaro One - " + host.visibleTexts().get(3);

        // the programme on now (Evtaro One): green records it from now on
        keys(host, "PROG_GREEN");
        await(host, "list", () -> host.top() instanceof PVRTasks, 5000);
        awaitText(host, "Recording now", 3000);
        awaitText(host, now, 3000);
        await(host, "dumps", () -> files(PVR, "\\d+-101").length == 1
                && files(files(PVR, "\\d+-101")[0], "101\\.ts\\.\\d+").length == 1, 10000);
        File dir = files(PVR, "\\d+-101")[0];
        assertTrue(store().contains(now.substring(13)));
        host.settle(5000);
        select(host, now);
        keys(host, "DPAD_RIGHT,DPAD_CENTER"); // Delete on a running one: stop it
        confirm(host, "Stop this recording?");
        await(host, "stopped", () -> !host.visibleTexts().contains("Recording now"), 3000);

        select(host, now);
        keys(host, "DPAD_CENTER"); // play it
        await(host, "playback", () -> host.top() instanceof TimeshiftPlayer, 5000);
        awaitText(host, now.substring(13), 5000);
        await(host, "played to its end", () -> host.top() instanceof PVRTasks, 20000);

        select(host, now);
        keys(host, "DPAD_RIGHT,DPAD_CENTER"); // Delete on a finished one: delete it
        confirm(host, "Delete this recording?");
        awaitText(host, "No recordings", 3000);
        await(host, "files deleted", () -> !dir.exists(), 5000);

        // the next programme: "record" in its dialog schedules it
        keys(host, "BACK");
        await(host, "guide", () -> host.top() instanceof TvGuide, 5000);
        keys(host, "DPAD_RIGHT,DPAD_CENTER");
        await(host, "dialog", () -> host.top() instanceof TvProgramAlarmDialog, 5000);
        keys(host, "DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        await(host, "list", () -> host.top() instanceof PVRTasks, 5000);
        awaitText(host, "Scheduled recordings", 3000);
        String next = host.visibleTexts().stream().filter(t -> t.contains("Evtaro One - ")).findFirst().get();
        assertTrue(store().contains(next.substring(next.indexOf("Evtaro One - ") + 13)));
        // the stick pulled out and put back: the store is read from it again
        UsbStorage.unplug();
        UsbStorage.announce(Intent.ACTION_MEDIA_UNMOUNTED);
        awaitText(host, "No recordings", 3000);
        UsbStorage.plugIn();
        UsbStorage.announce(Intent.ACTION_MEDIA_MOUNTED);
        awaitText(host, next, 3000);

        // a window on the channel without a guide: green opens the form
        keys(host, "BACK");
        await(host, "guide", () -> host.top() instanceof TvGuide, 5000);
        keys(host, "DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,PROG_GREEN");
        await(host, "form", () -> host.top() instanceof AddScheduledRecording, 5000);
        Calendar since = Calendar.getInstance();
        since.add(Calendar.SECOND, 25 + 59);
        since.set(Calendar.SECOND, 0);
        since.set(Calendar.MILLISECOND, 0);
        Calendar till = (Calendar) since.clone();
        till.add(Calendar.MINUTE, 1);
        List<String> form = host.visibleTexts();
        int start = form.indexOf("Start"), end = form.indexOf("End");
        assertEquals(R.id.button, host.top().getWindow().getDecorView().findFocus().getId()); // OK, as the form asks
        keys(host, "DPAD_UP,DPAD_UP,DPAD_LEFT,DPAD_LEFT");
        assertTrue(host.top().getWindow().getDecorView().findFocus() instanceof NumberPicker); // the start's hour
        turn(host, Integer.parseInt(form.get(start + 1)), since.get(Calendar.HOUR_OF_DAY));
        keys(host, "DPAD_RIGHT");
        turn(host, Integer.parseInt(form.get(start + 3)), since.get(Calendar.MINUTE));
        keys(host, "DPAD_RIGHT,DPAD_DOWN,DPAD_LEFT"); // the end's minute
        turn(host, Integer.parseInt(form.get(end + 3)), till.get(Calendar.MINUTE));
        keys(host, "DPAD_LEFT");
        turn(host, Integer.parseInt(form.get(end + 1)), till.get(Calendar.HOUR_OF_DAY));
        // the dates: the form proposes the guide's middle hour, which from 22:00 on ends tomorrow
        keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT"); // the start's day
        turn(host, 0, days(form.get(start + 4), since));
        keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_LEFT,DPAD_LEFT"); // the end's day
        turn(host, 0, days(form.get(end + 4), till));
        keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER"); // OK
        await(host, "list", () -> host.top() instanceof PVRTasks, 5000);
        String window = String.format("%02d:%02d - %02d:%02d     Evtaro Web", since.get(Calendar.HOUR_OF_DAY),
                since.get(Calendar.MINUTE), till.get(Calendar.HOUR_OF_DAY), till.get(Calendar.MINUTE));
        awaitText(host, window, 5000);

        // the poller starts it at its time and it stops at its end
        long wait = since.getTimeInMillis() - System.currentTimeMillis() + 10000;
        await(host, "started", () -> host.visibleTexts().contains("Recording now"), wait);
        awaitText(host, "Evtaro Web", 1000);
        File web = new File(PVR, since.getTimeInMillis() / 1000 + "-104");
        assertTrue(files(web, "104\\.ts\\.\\d+").length == 1);
        await(host, "ended", () -> !host.visibleTexts().contains("Recording now"), 75000);
        List<String> texts = host.visibleTexts();
        int row = texts.indexOf(texts.stream().filter(t -> t.endsWith("Evtaro Web")).findFirst().get());
        assertTrue(texts.toString(), texts.lastIndexOf("Recordings") > 0 && texts.lastIndexOf("Recordings") < row);
    }
}
