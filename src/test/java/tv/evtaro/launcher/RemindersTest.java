/*
 * Checks, under Robolectric, that an activated box shows a popup with the account number, card
 * number and days left once an hour of main-looper time has passed.
 */
package tv.evtaro.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.PopupMessage;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class RemindersTest {
    /** The account of the stand-in stays active 20 days: the hourly check tells it in the provider's words. */
    @Test
    public void anAccountBlockedSoonIsToldWithTheDaysLeft() throws Exception {
        Host host = Box.activated();
        // Advances the paused main looper's clock by an hour and runs the tasks due in it, so the
        // hourly check fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertTrue(host.waitFor(PopupMessage.class, 10000));
        // The popup is awaited first, so its text is read only once it is on screen.
        assertTrue(host.visibleTexts().contains("Account 500100 (card 10001) is blocked in 20 days: please top it up."));
    }
}
