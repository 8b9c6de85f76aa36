package tv.evtaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.Numpad;
import tv.evtaro.android.TVoDPlayer;
import tv.evtaro.android.TvPlayer;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class TvPlayerTest {
    static final List<String> FAVOURITES_FIRST = List.of("1: Evtaro One", "3: Evtaro Kids", "2: Evtaro News",
            "4: Evtaro Web", "5: Evtaro Sport", "6: Evtaro Late");

    static boolean playing(Host host, String channel) {
        Activity tv = host.top();
        return tv instanceof TvPlayer && channel.equals(Tv.text(tv, R.id.context_title)) && Tv.video(tv).isPlaying()
                && tv.findViewById(R.id.status_play).isShown();
    }

    /** The width the list or grid on screen gives the channel's name. */
    static int nameWidth(Host host, int list, String channel) {
        ViewGroup items = host.top().findViewById(list);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView name = items.getChildAt(i).findViewById(R.id.channel_name);
            if (Tv.textsOf(name).contains(channel))
                return name.getWidth();
        }
        return 0;
    }

    @Test
    public void playsTheMiddlewaresChannelsAndZaps() throws Exception {
        Host host = Tv.activated();
        Tv.open(host, "TV");
        // the first channel plays under the list: favourites first, then the stand-in's order
        assertTrue(Tv.waitUntil(host, () -> playing(host, "1: Evtaro One"), 20000));
        assertEquals(FAVOURITES_FIRST, Tv.items(host.top(), R.id.simple_channel_list));
        // the player asked for the channel's DRM keys (by its multicast address 239.1.1.1) over the binary transport
        assertTrue(Tv.waitUntil(host, () -> MiddlewareStub.received().stream()
                .anyMatch(e -> e.startsWith("133980/") && e.contains("131703=" + 0xEF010101)), 10000));
        // a minute of watching is reported
        Tv.later(host, 61);
        assertTrue(MiddlewareStub.received().stream().anyMatch(e -> e.startsWith("134431/") && e.contains("131923=101")));

        // up: the next channel of the list; down: back
        Tv.keys(host, "DPAD_UP");
        assertTrue(Tv.waitUntil(host, () -> playing(host, "3: Evtaro Kids"), 20000));
        Tv.later(host, 1);
        Tv.keys(host, "DPAD_DOWN");
        assertTrue(Tv.waitUntil(host, () -> playing(host, "1: Evtaro One"), 20000));
        // digits then OK; the OTT channel plays its CDN ticket
        Tv.keys(host, "4,DPAD_CENTER");
        assertTrue(Tv.waitUntil(host, () -> playing(host, "4: Evtaro Web"), 20000));
        // a digit alone is taken after 2 s
        Tv.keys(host, "5");
        Tv.later(host, 2);
        assertTrue(Tv.waitUntil(host, () -> playing(host, "5: Evtaro Sport"), 20000));

        // OK opens the list on the playing channel; an item plays
        Tv.later(host, 6);
        Tv.keys(host, "DPAD_CENTER,DPAD_UP,DPAD_UP,DPAD_CENTER");
        assertTrue(Tv.waitUntil(host, () -> playing(host, "2: Evtaro News"), 20000));
        // right opens the wide grid, which gives a name the room a row of the list gives it (it reads whole at 1280x720)
        Tv.keys(host, "DPAD_CENTER");
        int row = nameWidth(host, R.id.simple_channel_list, "5: Evtaro Sport");
        Tv.keys(host, "DPAD_RIGHT");
        assertTrue(Tv.waitUntil(host, () -> host.top().findViewById(R.id.wide_channel_list).isShown(), 5000));
        assertTrue(row > 0 && nameWidth(host, R.id.wide_channel_list, "5: Evtaro Sport") >= row);
        // on a clear screen the info key shows now and next from the EPG
        Tv.later(host, 6);
        assertEquals(null, Tv.text(host.top(), R.id.program_current));
        Tv.keys(host, "NOTIFICATION");
        assertTrue(Tv.waitUntil(host, () -> {
            String now = Tv.text(host.top(), R.id.program_current), next = Tv.text(host.top(), R.id.program_next);
            return now != null && now.matches("\\d\\d:\\d\\d (News|Weather|Business|Sport News)")
                    && next != null && next.matches("\\d\\d:\\d\\d (News|Weather|Business|Sport News)");
        }, 10000));
    }

    @Test
    public void theProvidersLimitsRestartTheChannelAndCloseAnIdlePlayer() throws Exception {
        Host host = Tv.activated("26839"); // idle limit 2 minutes, playing limit 1 minute
        Tv.open(host, "TV");
        assertTrue(Tv.waitUntil(host, () -> playing(host, "1: Evtaro One"), 20000));
        // a minute of playing (the box's wall clock): the player starts the channel again
        assertTrue(Tv.waitUntil(host, () -> ShadowLog.getLogsForTag("alkor").stream()
                .anyMatch(l -> l.msg.startsWith("restarting channel playback")), 90000));
        assertTrue(Tv.waitUntil(host, () -> playing(host, "1: Evtaro One"), 20000));
        // two minutes without a key: the player asks, then closes when the question is left alone
        assertTrue(host.awaitMessage("No activity for a while", 90000));
        Tv.later(host, 300);
        assertTrue(host.waitFor(Launcher.class, 10000));
    }

    @Test
    public void pauseTakesTheArchiveTicketAndPlayGoesOnInTheArchive() throws Exception {
        Host host = Tv.activated();
        Tv.open(host, "TV");
        assertTrue(Tv.waitUntil(host, () -> playing(host, "1: Evtaro One"), 20000));
        Tv.later(host, 6);
        Tv.keys(host, "MENU,DPAD_CENTER");
        // the TVoD session ticket of this channel, over the binary transport
        assertTrue(Tv.waitUntil(host, () -> MiddlewareStub.received().stream()
                .anyMatch(e -> e.startsWith("132119/131728/133427 ") && e.contains("131923=101")), 10000));
        assertTrue(Tv.waitUntil(host, () -> Tv.items(host.top(), R.id.side_menu_list).get(0).equals(host.app().getString(R.string.player_menu_play)), 5000));
        Tv.keys(host, "DPAD_CENTER");
        assertTrue(host.waitFor(TVoDPlayer.class, 10000));
        assertEquals("101", host.top().getIntent().getStringExtra("media content code"));
        assertTrue(host.top().getIntent().getStringExtra("ticket url").contains("session_ticket="));
    }

    @Test
    public void sideMenuAndAdultChannel() throws Exception {
        Host host = Tv.activated();
        Tv.open(host, "TV");
        assertTrue(Tv.waitUntil(host, () -> playing(host, "1: Evtaro One"), 20000));
        Tv.later(host, 6);
        Context app = host.app();
        // video size 4:3, kept for this channel
        Tv.keys(host, "MENU,DPAD_DOWN,DPAD_CENTER,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertTrue(Tv.waitForText(host, app.getString(R.string.player_menu_video_size_toast_message, "4 : 3"), 5000));
        assertEquals(1.3333f, app.getSharedPreferences("aspect_ratio_tv", Context.MODE_PRIVATE).getFloat("101", 0), 0);
        // the stream's one audio track, kept for this channel
        Tv.keys(host, "MENU,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertEquals(List.of("1: und"), Tv.items(host.top(), R.id.side_menu_list));
        Tv.keys(host, "DPAD_CENTER");
        assertEquals(0, app.getSharedPreferences("audio_stream_tv", Context.MODE_PRIVATE).getInt("101", -1));
        // the channel's programme guide
        Tv.keys(host, "MENU,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertTrue(Tv.waitUntil(host, () -> Tv.items(host.top(), R.id.side_menu_list).stream()
                .filter(p -> p.matches("\\d\\d:\\d\\d (Morning Show|Feature Film|Documentary|Evening Talk)")).count() > 10, 10000));
        Tv.keys(host, "MENU");
        // favourites: move this channel down, then remove it; the stand-in keeps them, as a refreshed list shows
        Tv.keys(host, "MENU,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        Tv.keys(host, "MENU,MENU,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertTrue(Tv.waitUntil(host, () -> Tv.items(host.top(), R.id.favorites_channel_list)
                .equals(List.of("3: Evtaro Kids", "1: Evtaro One")), 10000));
        assertEquals(List.of("3: Evtaro Kids", "1: Evtaro One", "2: Evtaro News", "4: Evtaro Web", "5: Evtaro Sport",
                "6: Evtaro Late"), Tv.items(host.top(), R.id.simple_channel_list));
        Tv.keys(host, "MENU,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER,DPAD_CENTER");
        Tv.keys(host, "MENU,MENU,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertTrue(Tv.waitUntil(host, () -> Tv.items(host.top(), R.id.favorites_channel_list)
                .equals(List.of("3: Evtaro Kids")), 10000));

        // the adult channel asks the parental PIN, which the stand-in checks
        Tv.later(host, 6);
        Tv.keys(host, "6,DPAD_CENTER");
        assertTrue(host.waitFor(Numpad.class, 10000));
        Box.enter(host, "1111");
        assertTrue(Tv.waitForText(host, app.getString(R.string.launcher_settings_wrong_adult_password), 10000));
        assertTrue(host.waitFor(Numpad.class, 10000));
        Box.enter(host, "0000");
        assertTrue(Tv.waitUntil(host, () -> playing(host, "6: Evtaro Late"), 20000));
    }
}
