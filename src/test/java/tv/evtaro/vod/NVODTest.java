package tv.evtaro.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.evtaro.android.AbstractVideoView;
import tv.evtaro.android.NVODPlayer;
import tv.evtaro.android.NVODSeanceAlarmDialog;
import tv.evtaro.android.NVODSeances;
import tv.evtaro.android.PopupMessage;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NVODTest {
	/** NVOD showings: one under way plays its multicast; a coming one reminds 5 s before, or switches at its start. */
	@Test
	public void showingsPlayNowOrRemindOrSwitchWhenTheyStart() throws Exception {
		Host host = Vod.box(Box.PROVIDER);
		MiddlewareStub.setPaid("movie-204", true);
		long now = System.currentTimeMillis() / 1000, reminded = now + 110, switched = now + 140;
		MiddlewareStub.addShowing("204", now - 60);
		MiddlewareStub.addShowing("204", reminded);
		MiddlewareStub.addShowing("204", switched);
		Vod.openMovies(host);
		Vod.choose(host, "The Broadcast");
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof NVODSeances && host.visibleTexts().contains("Upcoming showings"), 10000));
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		List<String> texts = host.visibleTexts();
		assertTrue(texts.contains("Showing now"));
		assertTrue(texts.contains(hhmm.format(new Date(reminded * 1000)) + "-" + hhmm.format(new Date((reminded + 5400) * 1000))));

		Vod.keys(host, "DPAD_CENTER"); // the first showing under way
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof NVODPlayer
				&& host.top().findViewById(R.id.loading).getVisibility() == View.GONE, 15000)); // the multicast plays
		assertTrue(host.visibleTexts().contains("The Broadcast"));
		// a minute of it as the multicast comes: no stall ("Cannot play the video"), its time moving with the clock
		// (within 2 s: the clip's audio is 40 ms longer than its loop, which the player takes back 0.2 s at a time)
		AbstractVideoView video = ReflectionHelpers.getField(host.top(), "videoView");
		String cannotPlay = host.top().getString(R.string.player_error_cant_play_video);
		long start = System.currentTimeMillis(), from = video.getCurrentPosition();
		while (System.currentTimeMillis() - start < 60000) {
			Box.hideWelcome(host);
			host.settle(1000);
			assertFalse(ShadowToast.showedToast(cannotPlay));
			assertEquals(System.currentTimeMillis() - start, video.getCurrentPosition() - from, 2000);
		}
		Vod.keys(host, "BACK");

		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof NVODSeances && host.visibleTexts().contains("Upcoming showings"), 10000));
		Vod.keys(host, "DPAD_DOWN,DPAD_CENTER"); // the next showing
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof NVODSeanceAlarmDialog, 5000));
		assertTrue(host.visibleTexts().contains("Showing at " + hhmm.format(new Date(reminded * 1000))));
		Vod.keys(host, "DPAD_DOWN,DPAD_CENTER"); // Remind me
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof PopupMessage && host.visibleTexts().contains("Switch to"), 60000));
		assertEquals(reminded - 5, System.currentTimeMillis() / 1000, 2);
		Vod.keys(host, "DPAD_CENTER"); // Switch to
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof NVODPlayer, 10000));
		assertTrue(Vod.waitUntil(host, () -> System.currentTimeMillis() / 1000 > reminded, 10000)); // it begins
		Vod.keys(host, "BACK");

		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof NVODSeances && host.visibleTexts().contains("Upcoming showings"), 10000));
		Vod.keys(host, "DPAD_DOWN,DPAD_CENTER"); // the one after
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof NVODSeanceAlarmDialog, 5000));
		assertTrue(host.visibleTexts().contains("Showing at " + hhmm.format(new Date(switched * 1000))));
		Vod.keys(host, "DPAD_CENTER"); // Switch to the showing
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof NVODPlayer, 60000));
		assertEquals(switched, System.currentTimeMillis() / 1000, 2);
	}
}
