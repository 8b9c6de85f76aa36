package tv.evtaro.vod;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.SeekPlayer;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SeekPlayerTest {
	/** Another app plays a URL in SeekPlayer, then has it seek with a second intent; started without a URL, it closes. */
	@Test
	public void playsItsUrlAndSeeksWhenALaterIntentSaysSo() throws Exception {
		Host host = Vod.box(Box.PROVIDER);
		Intent play = new Intent().setClassName(host.app(), SeekPlayer.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		host.app().startActivity(new Intent(play).putExtra(SeekPlayer.URL, "http://middleware-host.example/media/vod-201.m3u8"));
		assertTrue(Vod.waitUntil(host, () -> host.top() instanceof SeekPlayer && Vod.position(host) > 0, 15000));
		assertTrue(host.visibleTexts().contains("1:30:00"));

		host.app().startActivity(new Intent(play).putExtra(SeekPlayer.SEEK_TO, "600"));
		host.settle(2000);
		Vod.keys(host, "MEDIA_PLAY_PAUSE"); // the time bar shows where it is
		assertTrue(host.top() instanceof SeekPlayer && Vod.position(host) >= 600);

		Vod.keys(host, "BACK"); // started again without a URL, the player closes quietly
		host.app().startActivity(play);
		host.settle(2000);
		assertTrue(host.top() instanceof Launcher);
	}
}
