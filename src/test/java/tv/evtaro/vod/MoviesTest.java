/*
 * Walks the Movies screen opened from the Launcher, with one movie marked bought. It checks that
 * only free or bought movies are listed, that a VOD movie opens MoviePlayer and an NVOD one opens
 * NVODSeances, and that once the account is blocked the empty list gives a popup leading to the
 * shop, after which Back returns to the Launcher.
 */
package tv.evtaro.vod;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.MoviePlayer;
import tv.evtaro.android.Movies;
import tv.evtaro.android.NVODSeances;
import tv.evtaro.android.PopupMessage;
import tv.evtaro.android.Shop;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MoviesTest {
	/** Movies (menu): what the subscriber may watch; VOD opens the player, NVOD the showings; none: the shop. */
	@Test
	public void listsTheMoviesToWatchOpensThemAndWithNoneLeadsToTheShop() throws Exception {
		Host host = Vod.box(Box.PROVIDER);
		// Without this mark, "The Broadcast" would be missing from the list like "Colour Bars".
		MiddlewareStub.setPaid("movie-204", true);
		Vod.openMovies(host);
		// Waiting for this title means the list has loaded before the screen's texts are read.
		assertTrue(Vod.waitForText(host, "The Broadcast", 5000));
		List<String> texts = host.visibleTexts();
		assertTrue(texts.contains("The Test Pattern"));
		assertFalse(texts.contains("Colour Bars")); // not bought
		Vod.choose(host, "The Test Pattern");
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof MoviePlayer, 5000));
		Vod.keys(host, "BACK");
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof Movies, 5000));
		Vod.choose(host, "The Broadcast");
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof NVODSeances, 5000));
		assertTrue(Vod.waitForText(host, "Upcoming showings", 10000));

		// With the account blocked, the movie list comes back empty on its next load.
		MiddlewareStub.setAccount("state", "blocked");
		// The first Back leaves the showings and the second leaves the Movies screen.
		Vod.keys(host, "BACK,BACK");
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof Launcher, 5000));
		Vod.keys(host, "DPAD_CENTER");
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof PopupMessage
				&& host.visibleTexts().contains("You have no movies yet"), 10000));
		Vod.keys(host, "DPAD_CENTER"); // Go to the shop
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof Shop, 10000));
		host.press("BACK");
		host.settle(500);
		// Back from the shop must not land on a Movies screen with no items.
		assertTrue(host.top() instanceof Launcher); // the empty list closed too
	}
}
