package tv.evtaro.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.evtaro.alarms.AlarmsTest.openGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.AlarmsStore;
import tv.evtaro.android.TvGuide;
import tv.evtaro.android.TvPlayer;
import tv.evtaro.android.TvProgramAlarmDialog;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

/** Apart from AlarmsTest: the app keeps the programme guide it got in memory for the process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class ProgrammeRemindersTest {
    @Test
    public void aProgrammeReminderOffersTheSwitchBeforeItsStartAndASwitchAlarmStartsItsChannelAtIt() throws Exception {
        Host host = Box.activated();
        // a while of TV first
        host.select("TV", "DPAD_LEFT");
        assertTrue(host.waitFor(TvPlayer.class, 10000));
        host.startHome();
        // the programmes after the current ones start in 20 s: on Evtaro One "Remind me", on Evtaro Kids "Switch on"
        long start = System.currentTimeMillis() / 1000 + 20;
        MiddlewareStub.setEpgStart(start);
        openGuide(host, "Morning Show");
        host.select("Morning Show", "DPAD_RIGHT");
        assertTrue(host.waitFor(TvProgramAlarmDialog.class, 3000));
        host.keys("DPAD_DOWN,DPAD_CENTER");
        assertTrue(host.waitFor(TvGuide.class, 3000));
        host.select("Cartoons", "DPAD_DOWN");
        assertTrue(host.waitFor(TvProgramAlarmDialog.class, 3000));
        assertTrue(host.visibleTexts().contains("Evtaro Kids"));
        host.keys("DPAD_CENTER");
        assertTrue(host.waitFor(TvGuide.class, 3000));

        // 5 s before the start, the reminder; its button switches to Evtaro One
        assertTrue(host.awaitMessage("Evtaro One", 20000));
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
