/*
 * These tests drive the shop's package pages with remote keys on an activated box and check both
 * what the screens show and what reached the middleware stub. The RemoteBox helpers press keys by
 * name, wait for an activity or for texts, and clear popups before each key. The test changes the
 * stub's state between steps (the paid flag, then the account state), so the same Buy press gives
 * different toasts. Each key sequence starts from wherever the previous one left the focus, so the
 * steps must run in this order.
 */
package tv.evtaro.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.evtaro.shop.RemoteBox.expect;
import static tv.evtaro.shop.RemoteBox.keys;
import static tv.evtaro.shop.RemoteBox.waitFor;
import static tv.evtaro.shop.RemoteBox.waitForToast;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tv.evtaro.android.Confirmation;
import tv.evtaro.android.RadioShop;
import tv.evtaro.android.Shop;
import tv.evtaro.android.TvShop;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = RemoteBox.ShadowNoTouchView.class)
public class PackageShopTest {
    /**
     * A TV package the stand-in says paid: its page and "available till"; disabled through its URL,
     * the page offers to buy it, and buying answers unpaid. A radio package: its page, unpaid too, and refused for a blocked account.
     */
    @Test
    public void packagePagesBuyAndDisable() throws Exception {
        // The stub is started before RemoteBox.open so that setPaid marks tv-1 as paid before the
        // box asks about packages; the TV page then shows Disable and a date instead of Buy.
        MiddlewareStub.start();
        MiddlewareStub.setPaid("tv-1", true);
        Host host = RemoteBox.open(RemoteBox.SHOP, Shop.class);
        // At the shop root, one step right from Movies reaches TV packages, in the order ShopTest
        // asserts.
        keys(host, "DPAD_RIGHT,DPAD_CENTER"); // TV packages
        expect(host, "Basic TV");
        keys(host, "DPAD_CENTER");
        assertTrue(waitFor(host, TvShop.class));
        expect(host, "Basic TV", "$5/month", "Disable", "Back");
        // Only the shape of the date is checked (two-digit day, two-digit month, four-digit year)
        // because the test fixes no date.
        assertTrue(host.visibleTexts().stream().anyMatch(t -> t.matches("Available till \\d\\d\\.\\d\\d\\.\\d{4}")));
        WebView description = host.top().findViewById(R.id.description);
        // The description WebView may become visible after the texts do, so the test waits up to
        // 5000 ms before it reads the HTML that was last passed to loadData.
        assertTrue(host.waitUntil(() -> description.getVisibility() == View.VISIBLE, 5000));
        assertEquals("<b>Six channels</b> for the whole family.", shadowOf(description).getLastLoadData().data);

        keys(host, "DPAD_CENTER"); // Disable
        assertTrue(waitFor(host, Confirmation.class));
        keys(host, "DPAD_CENTER"); // OK
        assertTrue(waitFor(host, TvShop.class));
        // After the disabling, the same page must offer Buy and must no longer show Disable.
        expect(host, "Basic TV", "Buy");
        assertFalse(host.visibleTexts().contains("Disable"));
        keys(host, "DPAD_CENTER"); // Buy
        assertTrue(waitFor(host, Confirmation.class));
        keys(host, "DPAD_CENTER");
        assertTrue(waitForToast(host, "There are not enough funds on your account"));
        // Both calls must have reached the stub, each carrying the package id in its query.
        assertTrue(MiddlewareStub.requests().contains("GET /shop/disable?id=tv-1"));
        assertTrue(MiddlewareStub.requests().contains("GET /shop/buy?id=tv-1"));

        // waitForToast reads only the latest toast, so the recorded toasts are cleared here;
        // otherwise the radio purchase below could pass on the TV purchase's identical text.
        ShadowToast.reset();
        keys(host, "BACK,BACK"); // the package, the TV level
        expect(host, "Radio packages");
        keys(host, "DPAD_RIGHT,DPAD_CENTER");
        expect(host, "Radio Gold", "$1.99/month");
        keys(host, "DPAD_CENTER");
        assertTrue(waitFor(host, RadioShop.class));
        expect(host, "Radio Gold", "$1.99/month", "Buy");
        keys(host, "DPAD_CENTER"); // Buy
        assertTrue(waitFor(host, Confirmation.class));
        keys(host, "DPAD_CENTER");
        assertTrue(waitForToast(host, "There are not enough funds on your account"));
        assertTrue(MiddlewareStub.requests().contains("GET /shop/buy?id=radio-3"));

        // The radio page stays open while the stub's account state changes, so the next Buy runs
        // through the same keys and only the stub's answer differs.
        MiddlewareStub.setAccount("state", "blocked");
        keys(host, "DPAD_CENTER"); // Buy
        assertTrue(waitFor(host, Confirmation.class));
        keys(host, "DPAD_CENTER");
        assertTrue(waitForToast(host, "Your personal account is blocked"));
    }
}
