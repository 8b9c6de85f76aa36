/*
 * Checks that the hourly check reminds of a tariff plan ending soon when the account stays active
 * beyond the blocking reminder's window. The middleware stub is started and given the account
 * fields before the box is activated, so activation reads these values.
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

import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class TariffReminderTest {
    /** Not blocked within 28 days, no next plan chosen, the plan ends in 10 days: the plural text says so. */
    @Test
    public void aTariffPlanEndingSoonIsToldWhenTheAccountIsNotBlockedSoon() throws Exception {
        MiddlewareStub.start();
        // 40 active days lie beyond 28, so no blocking reminder is due and the tariff reminder can
        // show.
        MiddlewareStub.setAccount("active_days", "40");
        MiddlewareStub.setAccount("current_tariff_plan_days", "10");
        Host host = Box.activate();
        // An hour of looper time lets the hourly check run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertTrue(host.awaitMessage("Your tariff plan expires in 10 days. Please renew it or choose the next one.", 20000));
    }
}
