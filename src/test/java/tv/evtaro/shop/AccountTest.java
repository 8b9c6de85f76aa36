/*
 * Tests the account screen opened from the shop menu through RemoteBox.open. It checks the shown
 * subscriber data against MiddlewareStub, then tops up the balance with the stub's prepaid card
 * through topUp's three Numpad prompts. A wrong PIN is tried first and refused. Last it changes
 * the next tariff plan, and checks both the shown plan and the RPC the stub received.
 */
package tv.evtaro.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.evtaro.shop.RemoteBox.expect;
import static tv.evtaro.shop.RemoteBox.keys;
import static tv.evtaro.shop.RemoteBox.waitFor;
import static tv.evtaro.shop.RemoteBox.waitForToast;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Account;
import tv.evtaro.android.Numpad;
import tv.evtaro.android.TariffPlanChooser;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = RemoteBox.ShadowNoTouchView.class)
public class AccountTest {
    /** The account from the menu; a prepaid card in three Numpad steps (a wrong PIN refused) tops it up; the next tariff plan chosen. */
    @Test
    public void accountPrepaidCardAndNextTariffPlan() throws Exception {
        Host host = RemoteBox.open(RemoteBox.ACCOUNT, Account.class);
        // All of these texts must be on screen at once: number, status, plan, both buttons, the
        // fee and the movie charge.
        expect(host, "Account", "10001", "Active", "Basic", "Top up", "Change tariff plan",
                "20.00", "Tariff plan Basic, monthly fee", "Movie: Colour Bars", "3.99");
        assertEquals("0.00", ((TextView) host.top().findViewById(R.id.balance_value)).getText().toString());
        assertEquals("0.00", ((TextView) host.top().findViewById(R.id.credit_value)).getText().toString());
        // The validity line must have the form "valid till dd.mm.yyyy hh:mm"; only the format is
        // checked, not the date.
        assertTrue(host.visibleTexts().stream().anyMatch(t -> t.matches("valid till \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")));

        topUp(host, "9999"); // a wrong PIN
        assertTrue(waitForToast(host, "The prepaid card is not valid"));
        topUp(host, "4321");
        assertTrue(waitForToast(host, "The prepaid card is activated"));
        // After the valid card, the balance goes from 0.00 to 10.00; the stub may answer later, so
        // the test polls for up to 10 s.
        assertTrue(host.waitUntil(() -> "10.00".equals(
                ((TextView) host.top().findViewById(R.id.balance_value)).getText().toString()), 10000));

        // From Top up, one step right focuses Change tariff plan.
        keys(host, "DPAD_RIGHT,DPAD_CENTER"); // Change tariff plan
        assertTrue(waitFor(host, TariffPlanChooser.class));
        expect(host, "Choose the next tariff plan", "Basic", "Extended", "Premium");
        // The plan one row down from the first is Extended. The stub must then receive
        // set-next-tariff-plan with id=2 followed by further parameters, hence the trailing "&".
        keys(host, "DPAD_DOWN,DPAD_CENTER"); // Extended
        assertTrue(waitFor(host, Account.class));
        assertTrue(waitForToast(host, "The next tariff plan is changed"));
        assertTrue(host.waitUntil(() -> "Extended".equals(
                ((TextView) host.top().findViewById(R.id.next_tariff_plan)).getText().toString()), 10000));
        assertTrue(MiddlewareStub.requests().stream().anyMatch(r -> r.startsWith("GET /android/rpc/set-next-tariff-plan?id=2&")));
    }

    /** Series, number and PIN of the stand-in's card 10-1001, each in its Numpad. */
    static void topUp(Host host, String pin) {
        // The focus must be on Top up; the second call works because returning to Account leaves
        // it there.
        keys(host, "DPAD_CENTER"); // Top up
        assertTrue(waitFor(host, Numpad.class));
        expect(host, "Enter the series of the prepaid card");
        Box.enter(host, "10");
        expect(host, "Enter the number of the prepaid card");
        Box.enter(host, "1001");
        expect(host, "Enter the PIN of the prepaid card");
        Box.enter(host, pin);
        // Each Numpad closes after its entry, and the next prompt's text confirms the step; after
        // the PIN, Account is back on top whether the card was accepted or not.
        assertTrue(waitFor(host, Account.class));
    }
}
