/*
 * Checks that the launcher shows its home page web view, loaded from the middleware with the
 * English language and a rand parameter, and that an hour later the screen behind it gets a new
 * background, a bitmap 1280 wide like the screen.
 */
package tv.evtaro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class HomePageTest {
    @Test
    public void theHomePageIsShownAndTheBackgroundComesHourly() throws Exception {
        Host host = Box.activated();
        ShadowLog.stream = System.out;
        WebView page = host.top().findViewById(R.id.home_page);
        // Polls for up to ten seconds for the view to turn visible, rather than asserting at once.
        assertTrue(host.waitUntil(() -> page.getVisibility() == View.VISIBLE, 10000));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://middleware-host.example/android/home.html?lang=en&rand="));

        View screen = host.top().findViewById(R.id.background);
        Drawable before = screen.getBackground();
        // Advancing the main looper's clock by an hour runs what is due hourly; comparing
        // references with the earlier drawable then shows that a new one was set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertTrue(host.waitUntil(() -> screen.getBackground() != before, 10000));
        assertEquals(1280, ((BitmapDrawable) screen.getBackground()).getBitmap().getWidth());
    }
}
