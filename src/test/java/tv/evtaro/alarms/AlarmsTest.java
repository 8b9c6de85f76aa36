package tv.evtaro.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import tv.evtaro.android.Alarms;
import tv.evtaro.android.AlarmsStore;
import tv.evtaro.android.LauncherSettings;
import tv.evtaro.android.NVODPlayer;
import tv.evtaro.android.NVODSeances;
import tv.evtaro.android.PopupMessage;
import tv.evtaro.android.Storage;
import tv.evtaro.android.TvAlarmStatusView;
import tv.evtaro.android.TvGuide;
import tv.evtaro.android.TvPlayer;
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
        host.press("MENU");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        host.settle(1000);
        select(host, "Alarms", "DPAD_DOWN");
        assertTrue(host.waitFor(Alarms.class, 5000));
        return host.top();
    }

    /** Moves the focus with the key to what shows the text, and presses OK there. */
    static void select(Host host, String text, String key) {
        for (int i = 0; i < 12 && !focused(host).contains(text); i++)
            host.keys(key);
        assertTrue(focused(host).contains(text));
        host.keys("DPAD_CENTER");
    }

    static List<String> focused(Host host) {
        List<String> texts = new ArrayList<>();
        View view = host.top().getWindow().getDecorView().findFocus();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (((ViewGroup) view).getChildAt(i) instanceof TextView)
                    texts.add(((TextView) ((ViewGroup) view).getChildAt(i)).getText().toString());
        return texts;
    }

    /** Stores a task as the app's callers do (AlarmsStore.AlarmType is the app's own, not public). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void store(AlarmsStore.Key key, Intent intent, String name, long time, String type) throws Exception {
        Class<? extends Enum> types = (Class<? extends Enum>) Class.forName("tv.evtaro.android.AlarmsStore$AlarmType");
        AlarmsStore.class.getMethod("addScheduledTask", AlarmsStore.Key.class, Intent.class, String.class, Date.class, types)
                .invoke(null, key, intent, name, new Date(time), Enum.valueOf(types, type));
    }

    @Test
    public void atItsTimeATaskStartsItsScreenOrRingsTheAlarmClockAndTheStatusIconFollowsTheStore() throws Exception {
        Host host = Box.activated();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity alarms = openAlarms(host);
        View icon = alarms.findViewById(R.id.tv_alarm);
        assertEquals(View.INVISIBLE, icon.getVisibility());

        // an NVOD seance starting in 3 s, as NVODSeances schedules it, and an alarm clock 4 s ahead
        long now = System.currentTimeMillis();
        Storage.BroadcastSchedule schedule = new Storage.BroadcastSchedule();
        schedule.id = 204;
        schedule.media_content_code = 204;
        Storage.Seance seance = new Storage.Seance();
        ReflectionHelpers.setField(seance, "broadcastSchedule", schedule);
        ReflectionHelpers.setField(seance, "since", now / 1000 + 3);
        ReflectionHelpers.setField(seance, "till", now / 1000 + 3 + 5400);
        TvAlarmStatusView.setNVODAlarm(host.app(), seance, "The Broadcast", "seance", new NVODSeances.NVODAlarmKey(204));
        store(new Alarms.AlarmClockKey(), new Intent(host.app(), Alarms.AlarmClockBroadcastReceiver.class),
                "Alarm clock", now + 4000, "ALARM_CLOCK");
        host.settle(1000);
        assertTrue(host.visibleTexts().containsAll(List.of("The Broadcast", "Alarm clock")));
        assertEquals(View.VISIBLE, icon.getVisibility());

        assertTrue(host.waitFor(NVODPlayer.class, 5000));
        assertEquals("204", host.top().getIntent().getStringExtra("media content code"));
        assertEquals(now / 1000 + 3, host.top().getIntent().getLongExtra("since", 0));

        // the alarm clock rings 5 s after its time, with a message whose Hide stops the ringtone
        assertTrue(awaitMessage(host, "Time to wake up!", 10000));
        MediaPlayer ringtone = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
        assertEquals(0, AlarmsStore.getAlarmsCount());
        assertEquals(View.INVISIBLE, icon.getVisibility());
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(NVODPlayer.class, 2000));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
    }

    /** Waits for a message that shows the text, hiding others the box gets meanwhile (the operator's). */
    static boolean awaitMessage(Host host, String text, long millis) {
        return host.waitUntil(() -> {
            if (!(host.top() instanceof PopupMessage))
                return false;
            if (host.visibleTexts().stream().anyMatch(t -> t.contains(text)))
                return true;
            host.press("BACK");
            return false;
        }, millis);
    }

    /** From the Launcher: the TV guide, on the current programme of the first channel. */
    static void openGuide(Host host) {
        host.settle(1000);
        select(host, "TV guide", "DPAD_RIGHT");
        assertTrue(host.waitFor(TvGuide.class, 5000));
        host.settle(1000);
    }

    @Test
    public void aProgrammeReminderOffersTheSwitchBeforeItsStartAndASwitchAlarmStartsItsChannelAtIt() throws Exception {
        Host host = Box.activated();
        // a while of TV first
        select(host, "TV", "DPAD_LEFT");
        assertTrue(host.waitFor(TvPlayer.class, 10000));
        host.startHome();
        // the programmes after the current ones start in 20 s: Evtaro One "Remind me", Evtaro Kids "Switch on"
        long start = System.currentTimeMillis() / 1000 + 20;
        MiddlewareStub.setEpgStart(start);
        openGuide(host);
        host.keys("DPAD_RIGHT,DPAD_CENTER");
        assertTrue(host.waitFor(TvProgramAlarmDialog.class, 3000));
        host.keys("DPAD_DOWN,DPAD_CENTER");
        assertTrue(host.waitFor(TvGuide.class, 3000));
        host.keys("DPAD_DOWN,DPAD_CENTER");
        assertTrue(host.waitFor(TvProgramAlarmDialog.class, 3000));
        assertTrue(host.visibleTexts().contains("Evtaro Kids"));
        host.keys("DPAD_CENTER");
        assertTrue(host.waitFor(TvGuide.class, 3000));

        // 5 s before the start, the reminder; its button switches to Evtaro One
        assertTrue(awaitMessage(host, "Evtaro One", 20000));
        assertTrue(host.visibleTexts().contains("Switch to"));
        host.press("DPAD_CENTER");
        assertTrue(System.currentTimeMillis() < start * 1000);
        assertTrue(host.top() instanceof TvPlayer);
        assertEquals("101", host.top().getIntent().getStringExtra("tv channel code"));

        // at the start, the switch alarm starts Evtaro Kids
        assertTrue(host.waitUntil(() -> "103".equals(host.top().getIntent().getStringExtra("tv channel code")), 10000));
        assertTrue(host.top() instanceof TvPlayer);
        assertTrue(System.currentTimeMillis() >= start * 1000);
        assertEquals(0, AlarmsStore.getAlarmsCount());
    }
}
