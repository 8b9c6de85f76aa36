/*
 * Drives one HLS movie with remote-control keys and checks pause, stepped fast-forward, English
 * subtitles in time, a 4:3 video size, the audio-track menu, the end of the movie, and that size
 * and subtitles are kept when it is opened again. Positions are read from the player's time bar
 * through Vod.position, which turns "h:mm:ss" into seconds. All steps share one host, and each key
 * sequence starts from the screen the previous one left, so their order matters.
 */
package tv.evtaro.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import tv.evtaro.android.MoviePlayer;
import tv.evtaro.android.Movies;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MoviePlayerTest {
	/**
	 * Group 1 is the minutes and group 2 the seconds of a caption such as "at 13:20.".
	 */
	static final Pattern CAPTION_TIME = Pattern.compile("at (\\d+):(\\d\\d)\\.");

	/** A movie by HLS: pause, fast-forward in growing steps, subtitles in time, video size kept per movie, audio track, the end. */
	@Test
	public void playsPausesSeeksShowsSubtitlesAndClosesAtTheEnd() throws Exception {
		Host host = Vod.box(Box.PROVIDER);
		Vod.openMovies(host);
		Vod.choose(host, "The Test Pattern");
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof MoviePlayer && Vod.position(host) > 0, 15000));

		Vod.keys(host, "MEDIA_PLAY_PAUSE"); // pause
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.pause_icon).getVisibility());
		// The bar still shows here because the pause just brought it up.
		int paused = Vod.position(host);
		host.settle(3000);
		Vod.keys(host, "MEDIA_PLAY_PAUSE"); // play on from where it stood
		// After 3 s of waiting, the position may have moved at most 2 s, so the movie held still
		// while paused.
		assertTrue(Vod.position(host) - paused <= 2);

		Vod.keys(host, "DPAD_RIGHT");
		// This first step already jumped 30 s, so from is where the movie stood before it.
		int from = Vod.position(host) - 30;
		Vod.keys(host, "DPAD_RIGHT,DPAD_RIGHT");
		assertEquals(from + 90, Vod.position(host)); // 30 s a step
		Vod.keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT");
		// Twelve steps in all: the first ten add 30 s each (from + 300), the last two add 240 s
		// each, giving from + 780.
		assertEquals(from + 300 + 2 * 240, Vod.position(host)); // then 4 min a step
		host.settle(1000);

		Vod.keys(host, "MENU,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER"); // Subtitles
		assertTrue(host.visibleTexts().containsAll(java.util.List.of("Off", "English", "Deutsch")));
		Vod.keys(host, "DPAD_DOWN,DPAD_CENTER"); // English
		TextView subtitles = host.top().findViewById(R.id.txtSubtitles);
		assertTrue(Vod.waitUntil(host, () -> subtitles.isShown() && CAPTION_TIME.matcher(subtitles.getText()).find(), 15000));
		Matcher caption = CAPTION_TIME.matcher(subtitles.getText());
		caption.find();
		Vod.keys(host, "MEDIA_PLAY_PAUSE,MEDIA_PLAY_PAUSE"); // the time bar shows where it is
		// For "at 13:20." this gives 13 * 60 + 20 = 800 seconds.
		int shownAt = Integer.parseInt(caption.group(1)) * 60 + Integer.parseInt(caption.group(2));
		// The caption must come from at or after the seek target and lie within 20 s of the time
		// bar.
		assertTrue(shownAt >= from + 780 && Math.abs(Vod.position(host) - shownAt) < 20);

		Vod.keys(host, "MENU,DPAD_CENTER,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER"); // Video size: 4 : 3
		assertTrue(host.visibleTexts().contains("[toast] Video size: 4 : 3"));
		host.settle(200);
		// The video surface is the first child of R.id.top; its width over its height gives the
		// chosen ratio.
		SurfaceView video = (SurfaceView) ((android.view.ViewGroup) host.top().findViewById(R.id.top)).getChildAt(0);
		assertEquals(4f / 3, (float) video.getWidth() / video.getHeight(), 0.01);
		Vod.keys(host, "MENU,DPAD_DOWN,DPAD_CENTER"); // Audio tracks
		assertTrue(host.visibleTexts().contains("1: und"));
		Vod.keys(host, "DPAD_CENTER");
		// Choosing the track closes the menu, so its only item leaves the screen.
		assertTrue(Vod.waitUntil(host, () -> !host.visibleTexts().contains("1: und"), 2000));

		// The loop stops as soon as the player closes; 40 steps of 4 minutes reach past the end.
		for (int i = 0; i < 40 && host.top() instanceof MoviePlayer; i++)
			Vod.keys(host, "DPAD_RIGHT"); // on to 10 s before the end, where it stops
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof Movies, 30000)); // the end closes the player

		// Vod.choose moves along the list at most five steps to find the title.
		Vod.choose(host, "The Test Pattern"); // again: 4 : 3 and English subtitles kept
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof MoviePlayer && Vod.position(host) > 0, 15000));
		SurfaceView again = (SurfaceView) ((android.view.ViewGroup) host.top().findViewById(R.id.top)).getChildAt(0);
		assertEquals(4f / 3, (float) again.getWidth() / again.getHeight(), 0.01);
		TextView captions = host.top().findViewById(R.id.txtSubtitles);
		// The "[en]" prefix shows that the English track was chosen again without the menu.
		assertTrue(Vod.waitUntil(host, () -> captions.isShown() && captions.getText().toString().startsWith("[en]"), 15000));
	}
}
