package tv.evtaro.vod;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import tv.evtaro.android.TVoDPlayer;
import tv.evtaro.android.TvPlayer;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TVoDPlayerTest {
	/** A seek: a TVoD session from the new position, open-ended. */
	static final Pattern SEEK = Pattern.compile("^132119/131728/133427 .*131401=(\\d+), 131402=9223372036854775807");

	/** Live TV paused and played on: the archive ticket in TVoDPlayer, the programme from the EPG, a seek re-tickets. */
	@Test
	public void playsTheArchiveTicketShowsTheProgrammeAndSeeksByANewTicket() throws Exception {
		Host host = Vod.box(Box.PROVIDER);
		Vod.keys(host, "DPAD_CENTER"); // TV: Evtaro One, with its archive
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof TvPlayer && host.visibleTexts().contains("Now"), 15000));
		List<String> info = host.visibleTexts();
		String now = info.get(info.indexOf("Now") + 1); // "14:00 Documentary"
		Vod.keys(host, "MENU,DPAD_CENTER"); // Pause
		long paused = System.currentTimeMillis() / 1000;
		assertTrue(Vod.waitForText(host, "Play", 5000));
		host.settle(2000);
		Vod.keys(host, "DPAD_CENTER"); // Play: on from where it paused
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof TVoDPlayer
				&& host.top().findViewById(R.id.loading).getVisibility() == View.GONE, 15000)); // it plays: the arrows seek
		assertTrue(host.visibleTexts().containsAll(List.of("Evtaro One", now.substring(now.indexOf(' ') + 1))));

		int at = Vod.playerPosition(host); // the archive's second, as its time bar counts
		assertTrue(at >= paused - 5 && at <= paused + 20); // on from where it paused

		Vod.keys(host, "DPAD_LEFT"); // 30 s back
		assertTrue(Vod.waitUntil(host, () -> MiddlewareStub.received().stream().anyMatch(e -> SEEK.matcher(e).find()), 10000));
		Matcher seek = MiddlewareStub.received().stream().map(SEEK::matcher).filter(Matcher::find).findFirst().get();
		long since = Long.parseLong(seek.group(1));
		assertTrue(since >= at - 30 && since <= at - 29);
		host.settle(2000);
		assertTrue(host.top() instanceof TVoDPlayer);
	}
}
