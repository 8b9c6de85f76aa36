/*
 * Plays through four players reached from the Launcher of a live-TV box that Tv.activated builds
 * against a reset middleware stub with the codecs registered: radio, a movie trailer, teletext,
 * and a developer screen fed stream URLs. Each test presses keys through Tv and then polls a
 * condition with a timeout rather than asserting at once, since screens, lists and playback settle
 * at different times. Where a choice depends on what has the focus, as with the Trailer button,
 * the test reads the focus before it picks a direction.
 */
package tv.evtaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.MovieShop;
import tv.evtaro.android.Numpad;
import tv.evtaro.android.RadioPlayer;
import tv.evtaro.android.SimplePlayer;
import tv.evtaro.android.TeleText;
import tv.evtaro.android.TestPlayers;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class PlayersTest {
    /**
     * Tv.text returns null for a missing or hidden title, so the equals is false until the title
     * is shown. All three parts must hold: RadioPlayer on top, the right station title, and the
     * play status visible.
     */
    static boolean radioPlays(Host host, String station) {
        return host.top() instanceof RadioPlayer && station.equals(Tv.text(host.top(), R.id.context_title))
                && host.top().findViewById(R.id.status_play).isShown();
    }

    @Test
    public void radioPlaysAStationAndTheOttOneByItsTicket() throws Exception {
        Host host = Tv.activated();
        Tv.open(host, "Radio");
        assertTrue(host.waitFor(RadioPlayer.class, 10000));
        // The grid must hold three stations before its texts are read, otherwise the list below
        // could be partial.
        assertTrue(Tv.waitUntil(host, () -> ((GridView) host.top().findViewById(R.id.player_item_grid)).getCount() == 3, 10000));
        // Texts containing a clock-like digit:digit-digit pattern are filtered out, so a shown
        // time cannot change the list.
        assertEquals(List.of("Radio", "Evtaro FM", "Evtaro Jazz", "Evtaro Web Radio"),
                Tv.texts(host.top().getWindow().getDecorView()).stream().filter(t -> !t.matches(".*\\d:\\d\\d.*")).toList());
        Tv.keys(host, "DPAD_CENTER");
        assertTrue(Tv.waitUntil(host, () -> radioPlays(host, "Evtaro FM"), 10000));
        // the OTT station: its ticket over the binary transport first
        Tv.keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER");
        // The timeout is 15 s rather than 10 s because the ticket exchange comes before playback.
        assertTrue(Tv.waitUntil(host, () -> radioPlays(host, "Evtaro Web Radio"), 15000));
        // The stub must have received an entry with this prefix that contains this field, sent on
        // the way to playing the station.
        assertTrue(MiddlewareStub.received().stream().anyMatch(e -> e.startsWith("134494/") && e.contains("131923=303")));
    }

    @Test
    public void simplePlayerPlaysATrailerAndClosesAtItsEnd() throws Exception {
        Host host = Tv.activated();
        Tv.open(host, "Shop");
        // The shop root's first item is Movies, so OK opens its list.
        Tv.keys(host, "DPAD_CENTER"); // movies
        assertTrue(Tv.waitForText(host, "The Broadcast", 10000));
        Tv.keys(host, "DPAD_CENTER");
        assertTrue(host.waitFor(MovieShop.class, 10000));
        // The Trailer button is waited for, because the next line picks a direction from the
        // current focus.
        assertTrue(Tv.waitUntil(host, () -> host.top().findViewById(R.id.trailer).isShown(), 10000));
        // If Back holds the focus, Trailer lies to its left; otherwise (Buy focused) it lies to
        // the right.
        host.select("Trailer", host.focusedTexts().contains("Back") ? "DPAD_LEFT" : "DPAD_RIGHT"); // between Buy and Back
        assertTrue(host.waitFor(SimplePlayer.class, 10000));
        assertTrue(host.top().getIntent().getStringExtra("stream_url").endsWith("/media/trailer-204.ts"));
        // The check repeats that SimplePlayer is on top, because the player closes by itself when
        // the clip ends.
        assertTrue(Tv.waitUntil(host, () -> host.top() instanceof SimplePlayer && Tv.video(host.top()).isPlaying(), 10000));
        // the 4 s clip ends: back at the movie
        assertTrue(host.waitFor(MovieShop.class, 20000));
    }

    /** The teletext page TeleText shows in its WebView. */
    static String teletextPage(Host host) {
        // A missing or hidden view yields an empty string, so every contains check simply stays
        // false and never fails with a null.
        WebView page = host.top().findViewById(R.id.teletext_view);
        return page != null && page.isShown() ? shadowOf(page).getLastLoadDataWithBaseURL().data : "";
    }

    @Test
    public void teletextShowsItsPagesAndTheOneTyped() throws Exception {
        Host host = Tv.activated();
        // OK may go astray while a popup comes or the menu reloads: once more from the Launcher
        for (int i = 0; i < 2 && !(host.top() instanceof TeleText); i++) {
            for (int k = 0; k < 5 && !(host.top() instanceof Launcher); k++)
                host.keys("BACK");
            Tv.open(host, "Teletext");
            // A miss is only logged, and the loop tries once more; the assertion below decides the
            // test.
            if (!host.waitFor(TeleText.class, 5000))
                System.out.println("[test] no teletext, top " + host.top().getClass().getSimpleName());
        }
        assertTrue(Tv.waitUntil(host, () -> teletextPage(host).contains("P100 EVTARO TEXT"), 5000));
        // The gallery lists the page numbers in order.
        assertEquals(List.of("100", "101", "200"), Tv.texts(host.top().findViewById(R.id.teletext_pages)));
        // a page chosen on the gallery with the arrows (it scrolls to it) and OK
        Tv.keys(host, "DPAD_RIGHT,DPAD_CENTER");
        assertTrue(Tv.waitUntil(host, () -> teletextPage(host).contains("P101 NEWS"), 5000));
        // Two lefts from 101 bring the focus back to 100 before OK.
        Tv.keys(host, "DPAD_LEFT,DPAD_LEFT,DPAD_CENTER");
        assertTrue(Tv.waitUntil(host, () -> teletextPage(host).contains("P100 EVTARO TEXT"), 5000));
        Tv.keys(host, "MENU");
        assertTrue(host.waitFor(Numpad.class, 5000));
        Box.enter(host, "200");
        assertTrue(Tv.waitUntil(host, () -> teletextPage(host).contains("P200 WEATHER"), 5000));
        Tv.keys(host, "MENU");
        assertTrue(host.waitFor(Numpad.class, 5000));
        Box.enter(host, "300");
        // The expected text comes from the app's own format string with 300 filled in, so the
        // check follows that resource.
        String notFound = String.format(host.app().getString(R.string.player_ttx_not_found), "300");
        // showedToast looks at every toast shown, not only the latest, so another toast in between
        // does not hide this one.
        assertTrue(Tv.waitUntil(host, () -> ShadowToast.showedToast(notFound), 5000));
    }

    @Test
    public void testPlayersPlayTheUrlsTheyAreGiven() throws Exception {
        Host host = Tv.activated();
        Tv.open(host, "Test players");
        assertTrue(host.waitFor(TestPlayers.class, 5000));
        // as a developer starts it with four URLs (adb shell am start -e stream_url1 ...)
        Intent intent = new Intent().setComponent(new ComponentName(host.app(), TestPlayers.class));
        // The extras stream_url1 to stream_url4 carry URLs ending in live-101 to live-104.
        for (int i = 1; i <= 4; i++)
            intent.putExtra("stream_url" + i, "http://media-server.example/media/live-10" + i + ".m3u8");
        // TestPlayers is started again, this time with the four URLs, after the menu opened it
        // without them.
        host.start(intent);
        List<String> prepared = new ArrayList<>();
        assertTrue(Tv.waitUntil(host, () -> {
            // The host lists toasts among the visible texts with a [toast] prefix. Matching texts
            // are collected into the list on each poll until it holds four.
            host.visibleTexts().stream().filter(t -> t.matches("\\[toast\\] Video\\d is prepared")).forEach(prepared::add);
            return prepared.size() == 4;
        }, 20000));
    }
}
