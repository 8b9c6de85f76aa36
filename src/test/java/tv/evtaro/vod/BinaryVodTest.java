package tv.evtaro.vod;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import tv.evtaro.android.MoviePlayer;
import tv.evtaro.android.Numpad;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.ShadowEvtaroDRM;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BinaryVodTest {
	/** A provider without HLS VOD, seeking allowed after 10 s: an adult movie behind its PIN, by an RTSP session with DRM keys. */
	@Test
	public void adultMovieAsksThePinAndPlaysTheBinarySessionWithItsKeys() throws Exception {
		Host host = Vod.box("26838");
		MiddlewareStub.setPaid("movie-203", true);
		Vod.openMovies(host);
		Vod.choose(host, "Late Night"); // genre adult
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof Numpad, 10000));
		assertTrue(host.visibleTexts().contains("Enter the parental password"));
		Vod.keys(host, "1,1,1,1," + Box.NUMPAD_OK);
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof Numpad, 10000));
		assertTrue(host.visibleTexts().contains("[toast] Wrong parental password"));
		Vod.keys(host, "0,0,0,0," + Box.NUMPAD_OK);
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof MoviePlayer && Vod.position(host) > 0, 20000));
		assertTrue(MiddlewareStub.received().stream().anyMatch(e -> e.startsWith("132119/131728/133426 ") && e.contains("131923=203")));
		assertNotNull(((byte[][]) ReflectionHelpers.getStaticField(ShadowEvtaroDRM.class, "keys"))[0]); // the session's current key

		Vod.keys(host, "DPAD_RIGHT");
		assertTrue(host.visibleTexts().stream().anyMatch(t -> t.startsWith("[toast] Seeking will be allowed in ")));
		// The time bar hides 10 s after it shows, about when the 10 s are played: the player's own position tells.
		assertTrue(Vod.waitUntil(host, () -> Vod.playerPosition(host) >= 10000, 30000));
		int before = Vod.playerPosition(host) / 1000;
		Vod.keys(host, "DPAD_RIGHT");
		assertTrue(Vod.position(host) >= before + 30);
		assertTrue(Vod.waitUntil(host, () -> Vod.position(host) >= before + 30, 20000)); // the session plays on from there
	}
}
