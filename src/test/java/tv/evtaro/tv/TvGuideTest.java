package tv.evtaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.MoviePlayer;
import tv.evtaro.android.PVRTasks;
import tv.evtaro.android.TVoDPlayer;
import tv.evtaro.android.TvGuide;
import tv.evtaro.android.TvProgramAlarmDialog;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class TvGuideTest {
    /** The hour the grid's header shows in column i. */
    static String hour(Host host, int i) {
        return ((TextView) host.top().getWindow().getDecorView().findViewWithTag("since+" + i)).getText().toString();
    }

    static String focusedProgramme(Host host) {
        return Tv.text(host.top(), R.id.tv_channel_title) + " / " + Tv.text(host.top(), R.id.tv_program_title);
    }

    @Test
    public void gridOverThreeHoursAndWhatAProgrammeOpens() throws Exception {
        // the programmes change at the hour, and the next one must stay in the future until it is
        // opened below: close to the hour, the test starts after it
        Box.clearOfTheHour(120);
        Host host = Tv.activated();
        Tv.open(host, "TV guide");
        assertTrue(host.waitFor(TvGuide.class, 10000));
        // the current programme of the first channel has the focus
        assertTrue(Tv.waitUntil(host, () -> focusedProgramme(host)
                .matches("Evtaro One / (Morning Show|Feature Film|Documentary|Evening Talk)"), 10000));
        String first = hour(host, 0), second = hour(host, 1);
        assertTrue(first.matches("\\d{1,2}:00") && hour(host, 2).matches("\\d{1,2}:00"));

        // a current programme of a channel without archive: live TV on that channel
        Tv.keys(host, "DPAD_DOWN");
        assertTrue(Tv.waitUntil(host, () -> focusedProgramme(host).startsWith("Evtaro Kids / "), 5000));
        Tv.keys(host, "DPAD_CENTER");
        assertTrue(Tv.waitUntil(host, () -> TvPlayerTest.playing(host, "3: Evtaro Kids"), 20000));
        Tv.keys(host, "BACK"); // it opens on the channel list, which back closes
        assertTrue(host.waitFor(TvGuide.class, 10000));
        // the current programme of an archive (TVoD) channel: the archive over HLS (the provider's "hls vod")
        Tv.keys(host, "DPAD_UP");
        assertTrue(Tv.waitUntil(host, () -> focusedProgramme(host).startsWith("Evtaro One / "), 5000));
        Tv.keys(host, "DPAD_CENTER");
        assertTrue(host.waitFor(MoviePlayer.class, 10000));
        assertEquals("101", host.top().getIntent().getStringExtra("media content code"));
        Tv.keys(host, "BACK");
        assertTrue(host.waitFor(TvGuide.class, 10000));

        // a future programme: the alarm dialog
        String current = Tv.text(host.top(), R.id.tv_program_title);
        Tv.keys(host, "DPAD_RIGHT");
        assertTrue(Tv.waitUntil(host, () -> !current.equals(Tv.text(host.top(), R.id.tv_program_title)), 5000));
        String future = Tv.text(host.top(), R.id.tv_program_title);
        Tv.keys(host, "DPAD_CENTER");
        assertTrue(host.waitFor(TvProgramAlarmDialog.class, 5000));
        assertTrue(host.visibleTexts().containsAll(java.util.List.of("Evtaro One", future)));
        Tv.keys(host, "BACK");
        assertTrue(host.waitFor(TvGuide.class, 5000));
        // green records it: the recordings list opens
        Tv.keys(host, "PROG_GREEN");
        assertTrue(host.waitFor(PVRTasks.class, 5000));
        Tv.keys(host, "BACK");
        assertTrue(host.waitFor(TvGuide.class, 5000));

        // right at the row's end moves the grid an hour on
        Tv.keys(host, "DPAD_RIGHT,DPAD_RIGHT");
        assertTrue(Tv.waitUntil(host, () -> hour(host, 0).equals(second), 10000));
        Tv.keys(host, "DPAD_LEFT,DPAD_LEFT,DPAD_LEFT");
        assertTrue(Tv.waitUntil(host, () -> hour(host, 0).equals(first), 10000));
    }

    @Test
    public void archiveProgrammeOpensTheArchivePlayerWithoutHlsVod() throws Exception {
        // the provider whose VOD goes over the binary transport
        Host host = Tv.activated("26838");
        Tv.open(host, "TV guide");
        assertTrue(host.waitFor(TvGuide.class, 10000));
        assertTrue(Tv.waitUntil(host, () -> focusedProgramme(host).startsWith("Evtaro One / "), 10000));
        String programme = Tv.text(host.top(), R.id.tv_program_title);
        Tv.keys(host, "DPAD_CENTER");
        assertTrue(host.waitFor(TVoDPlayer.class, 10000));
        Intent intent = host.top().getIntent();
        assertEquals("101", intent.getStringExtra("media content code"));
        assertEquals(programme, intent.getStringExtra("program"));
        assertEquals(3600, intent.getLongExtra("till", 0) - intent.getLongExtra("since", 0));
    }
}
