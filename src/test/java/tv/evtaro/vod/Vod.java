package tv.evtaro.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import tv.evtaro.android.Movies;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Codecs;
import tv.evtaro.host.Host;

/** The remote-control steps the VOD tests share. */
class Vod {
	/** A box of the provider activated with the card and PIN, on the Launcher, the host's decoders in place. */
	static Host box(String provider) throws Exception {
		Codecs.register();
		Host host = Box.activate(provider);
		assertTrue(host.waitForText("Movies", 15000));
		return host;
	}

	/** The Launcher's third item: the movies the subscriber can watch. */
	static void openMovies(Host host) {
		keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER");
		assertTrue(waitUntil(host, () -> host.top() instanceof Movies
				&& ((ViewGroup) host.top().findViewById(R.id.movie_list)).getChildCount() > 0, 10000));
	}

	/** Moves along the list to the movie, as the viewer does looking at the screen, and opens it. */
	static void choose(Host host, String title) {
		for (int i = 0; i < 5 && !focused(host).equals(title); i++)
			keys(host, "DPAD_RIGHT");
		assertEquals(title, focused(host));
		keys(host, "DPAD_CENTER");
	}

	static String focused(Host host) {
		View row = host.top().getWindow().getDecorView().findFocus();
		TextView name = row == null ? null : row.findViewById(R.id.name);
		return name == null ? "" : name.getText().toString();
	}

	static void keys(Host host, String names) {
		Box.keys(host, names, 150);
	}

	static boolean waitUntil(Host host, BooleanSupplier condition, long millis) {
		return Box.waitUntil(host, condition, millis);
	}

	static boolean waitForText(Host host, String text, long millis) {
		return Box.waitForText(host, text, millis);
	}

	/** The player's position as its time bar shows it, in seconds (-1 while it shows none). */
	static int position(Host host) {
		String shown = ((TextView) host.top().findViewById(R.id.play_position)).getText().toString();
		if (shown.isEmpty())
			return -1;
		int s = 0;
		String[] t = shown.split(":");
		for (String part : t)
			s = s * 60 + Integer.parseInt(part);
		return s;
	}

	/** The player's own position (its getCurrentPosition, in the player's unit), which counts on while its time bar hides. */
	static int playerPosition(Host host) {
		return (int) ReflectionHelpers.callInstanceMethod(host.top(), "getCurrentPosition");
	}
}
