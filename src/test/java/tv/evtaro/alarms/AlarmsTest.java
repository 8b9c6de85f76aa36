/*
 * Checks the alarm store and screens on an activated box. One test schedules an NVOD seance and an
 * alarm clock through the store and checks each at its time: the seance opens the NVOD player with
 * its code and start, and the alarm clock rings until its message is hidden. The status icon
 * follows the store's count throughout. The other test adds a programme reminder from the guide,
 * reloads the store as after a restart, adds an alarm clock, checks the list's order and icons,
 * and deletes both entries through the confirmation screen.
 */
package tv.evtaro.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import tv.evtaro.android.AddAlarm;
import tv.evtaro.android.AlarmConfirmation;
import tv.evtaro.android.Alarms;
import tv.evtaro.android.AlarmsStore;
import tv.evtaro.android.LauncherSettings;
import tv.evtaro.android.NVODPlayer;
import tv.evtaro.android.NVODSeances;
import tv.evtaro.android.Storage;
import tv.evtaro.android.TvAlarmStatusView;
import tv.evtaro.android.TvGuide;
import tv.evtaro.android.TvProgramAlarmDialog;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class AlarmsTest {
    /** From the Launcher: the settings (MENU), then their "Alarms" button. */
    static Activity openAlarms(Host host) {
        // The one-second settle comes before select steps focus down with DPAD_DOWN to the Alarms
        // button; the returned activity is whatever is on top once Alarms is shown.
        host.press("MENU");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        host.settle(1000);
        host.select("Alarms", "DPAD_DOWN");
        assertTrue(host.waitFor(Alarms.class, 5000));
        return host.top();
    }

    /** From the Launcher: the TV guide, showing the programme (of the stand-in's first slot). */
    static void openGuide(Host host, String programme) {
        // The guide is reached from the Launcher by moving right. Waiting for the programme's name
        // ensures the listing is shown before the caller selects in it.
        host.settle(1000);
        host.select("TV guide", "DPAD_RIGHT");
        assertTrue(host.waitFor(TvGuide.class, 5000));
        assertTrue(host.waitForText(programme, 5000));
    }

    /** Stores a task as the app's callers do (AlarmsStore.AlarmType is the app's own, not public). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void store(AlarmsStore.Key key, Intent intent, String name, long time, String type) throws Exception {
        // The enum is found by its binary name and addScheduledTask is called by reflection with a
        // null receiver, so the method is static. The type string picks the constant, e.g.
        // ALARM_CLOCK; an unknown name makes Enum.valueOf throw IllegalArgumentException.
        Class<? extends Enum> types = (Class<? extends Enum>) Class.forName("tv.evtaro.android.AlarmsStore$AlarmType");
        AlarmsStore.class.getMethod("addScheduledTask", AlarmsStore.Key.class, Intent.class, String.class, Date.class, types)
                .invoke(null, key, intent, name, new Date(time), Enum.valueOf(types, type));
    }

    @Test
    public void atItsTimeATaskStartsItsScreenOrRingsTheAlarmClockAndTheStatusIconFollowsTheStore() throws Exception {
        Host host = Box.activated();
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so the ringtone can later be taken
        // as the last one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity alarms = openAlarms(host);
        View icon = alarms.findViewById(R.id.tv_alarm);
        assertEquals(View.INVISIBLE, icon.getVisibility());

        // an NVOD seance starting in 3 s, as NVODSeances schedules it, and an alarm clock 4 s ahead
        long now = System.currentTimeMillis();
        // Seance times are in seconds: since is now / 1000 + 3, and till is 5400 s (90 min) after
        // that. The alarm clock's time, passed to store, is in milliseconds (now + 4000).
        Storage.BroadcastSchedule schedule = new Storage.BroadcastSchedule();
        schedule.id = 204;
        schedule.media_content_code = 204;
        Storage.Seance seance = new Storage.Seance();
        // ReflectionHelpers writes the fields directly, whatever their visibility.
        ReflectionHelpers.setField(seance, "broadcastSchedule", schedule);
        ReflectionHelpers.setField(seance, "since", now / 1000 + 3);
        ReflectionHelpers.setField(seance, "till", now / 1000 + 3 + 5400);
        // The seance is scheduled under key 204, the same number as the schedule's id and content
        // code that the player later receives.
        TvAlarmStatusView.setNVODAlarm(host.app(), seance, "The Broadcast", "seance", new NVODSeances.NVODAlarmKey(204));
        store(new Alarms.AlarmClockKey(), new Intent(host.app(), Alarms.AlarmClockBroadcastReceiver.class),
                "Alarm clock", now + 4000, "ALARM_CLOCK");
        host.settle(1000);
        assertTrue(host.visibleTexts().containsAll(List.of("The Broadcast", "Alarm clock")));
        assertEquals(View.VISIBLE, icon.getVisibility());

        // The player must get the content code as a string and the seance start in seconds,
        // exactly now / 1000 + 3.
        assertTrue(host.waitFor(NVODPlayer.class, 5000));
        assertEquals("204", host.top().getIntent().getStringExtra("media content code"));
        assertEquals(now / 1000 + 3, host.top().getIntent().getLongExtra("since", 0));

        // the alarm clock rings 5 s after its time, with a message whose Hide stops the ringtone
        assertTrue(host.awaitMessage("Time to wake up!", 20000));
        // The ringtone is taken as the last MediaPlayer created before the message appeared.
        MediaPlayer ringtone = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
        // When the alarm clock rings, the store must already be empty and the status icon hidden
        // again.
        assertEquals(0, AlarmsStore.getAlarmsCount());
        assertEquals(View.INVISIBLE, icon.getVisibility());
        // DPAD_CENTER presses the message's button, after which the ringtone must reach END within
        // 10 s; on failure, the top activity is reported.
        host.press("DPAD_CENTER");
        assertTrue(String.valueOf(host.top()), host.waitUntil(() -> shadowOf(ringtone).getState() == ShadowMediaPlayer.State.END, 10000));
    }

    @Test
    public void alarmsListsTheStoredRemindersByTimeAfterARestartAddsAnAlarmClockAndDeletesOnConfirmation() throws Exception {
        Host host = Box.activated();
        // from the TV guide: Evtaro One's next programme, in 30 min, "Switch on"
        MiddlewareStub.setEpgStart(System.currentTimeMillis() / 1000 + 1800);
        openGuide(host, "Morning Show");
        host.select("Morning Show", "DPAD_RIGHT");
        assertTrue(host.waitFor(TvProgramAlarmDialog.class, 3000));
        // DPAD_CENTER takes the dialog's focused choice, storing a reminder and returning to the
        // guide.
        host.keys("DPAD_CENTER");
        assertTrue(host.waitFor(TvGuide.class, 3000));
        host.startHome();

        // the app starts again (a new process: the store's memory is empty) and reads the file
        ReflectionHelpers.setStaticField(AlarmsStore.class, "scheduledTasksMap", new LinkedHashMap<>());
        AlarmsStore.init(host.app());
        Activity alarms = openAlarms(host);
        assertTrue(host.visibleTexts().contains("Morning Show (Evtaro One)"));

        // an alarm clock at the next whole minute (the time the picker offers), at least 30 s ahead
        host.waitUntil(() -> Calendar.getInstance().get(Calendar.SECOND) < 30, 31000);
        host.select("Add alarm", "DPAD_DOWN");
        assertTrue(host.waitFor(AddAlarm.class, 3000));
        host.select("OK", "DPAD_DOWN");
        assertTrue(host.waitFor(Alarms.class, 3000));
        host.settle(500);
        List<String> texts = host.visibleTexts();
        // The alarm clock, one minute ahead, is listed before the reminder, which is 30 min ahead.
        // Formatting next() must give the same minute the picker offered: at 10:15:12 both show
        // 10:16.
        assertEquals(List.of("Alarms", "Alarm clock", ALARM_DATE.format(next()), "Morning Show (Evtaro One)"), texts.subList(0, 4));
        ListView list = alarms.findViewById(R.id.list);
        // The first row shows the plain alarm drawable and the second the TV alarm drawable,
        // compared by the resource each was created from.
        assertEquals(R.drawable.alarm, icon(list.getChildAt(0)));
        assertEquals(R.drawable.alarm_tv, icon(list.getChildAt(1)));

        // Moving up to the alarm clock and selecting it opens the deletion confirmation, whose
        // texts must match exactly and in order; DPAD_CENTER then confirms.
        host.select("Alarm clock", "DPAD_UP");
        assertTrue(host.waitFor(AlarmConfirmation.class, 3000));
        assertEquals(List.of("Delete this alarm?", "Alarm clock", ALARM_DATE.format(next()), "OK", "Cancel"), host.visibleTexts());
        host.keys("DPAD_CENTER");
        assertTrue(host.waitFor(Alarms.class, 3000));
        host.settle(500);
        assertFalse(host.visibleTexts().contains("Alarm clock"));
        // The reminder's confirmation asks about cancelling the program's start, and confirming it
        // leaves the list empty.
        host.select("Morning Show (Evtaro One)", "DPAD_UP");
        assertTrue(host.waitFor(AlarmConfirmation.class, 3000));
        assertTrue(host.visibleTexts().contains("Cancel the start of this program?"));
        host.keys("DPAD_CENTER");
        assertTrue(host.waitForText("No alarms are set", 3000));
    }

    /**
     * Month abbreviation, day and 24-hour time, in the default locale, as the list shows an
     * alarm's date.
     */
    static final SimpleDateFormat ALARM_DATE = new SimpleDateFormat("MMM dd HH:mm");

    /** The next whole minute. */
    static Date next() {
        // Adds one minute and keeps the seconds; at minute precision, 10:15:12 becomes 10:16:12,
        // shown as 10:16.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        return next.getTime();
    }

    static int icon(View row) {
        // Returns the resource id that the row's type icon drawable was created from, through
        // Robolectric's drawable shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.icon_type_alarm)).getDrawable()).getCreatedFromResId();
    }
}
