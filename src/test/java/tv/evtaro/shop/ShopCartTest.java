/*
 * Fills a cart with two room-service items by remote keys, checks its rows and total, and then
 * checks out twice against the middleware stub. The first order is refused, and the cart keeps its
 * items and total. After setBalance funds the account, the same check-out places the order and the
 * box returns to the Launcher. The recorded request shows the items sent in the order they were
 * added, as paired uri[] and quanity[] parameters after payment_method=account.
 */
package tv.evtaro.shop;

import static org.junit.Assert.assertTrue;
import static tv.evtaro.shop.RemoteBox.expect;
import static tv.evtaro.shop.RemoteBox.keys;
import static tv.evtaro.shop.RemoteBox.waitFor;
import static tv.evtaro.shop.RemoteBox.waitForToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.PaymentMethod;
import tv.evtaro.android.Shop;
import tv.evtaro.android.ShopCart;
import tv.evtaro.android.ShopItemDetails;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = RemoteBox.ShadowNoTouchView.class)
public class ShopCartTest {
    /** Two items in the cart and their total; the order, paid from the account, is refused while unpaid, placed once the test funds it. */
    @Test
    public void cartOrdersItsItemsWithThePaymentMethodChosen() throws Exception {
        Host host = RemoteBox.open(RemoteBox.SHOP, Shop.class);
        // From Movies, three steps right pass TV packages and Radio packages to reach Room
        // service.
        keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER"); // Room service
        expect(host, "Coffee");
        // The focus opens on the level's first item, so one step right reaches Coffee; adding it
        // opens the cart, and the BACK and left below return to Pizza Margherita.
        keys(host, "DPAD_RIGHT,DPAD_CENTER");
        assertTrue(waitFor(host, ShopItemDetails.class));
        keys(host, "DPAD_CENTER"); // Add to cart
        assertTrue(waitFor(host, ShopCart.class));
        keys(host, "BACK,DPAD_LEFT,DPAD_CENTER"); // Pizza Margherita
        assertTrue(waitFor(host, ShopItemDetails.class));
        keys(host, "DPAD_CENTER");
        assertTrue(waitFor(host, ShopCart.class));
        // Each item has quantity 1, so the total is 3.00 + 12.50 = 15.50.
        expect(host, "Coffee", "$3.00", "Pizza Margherita", "$12.50", "Total: $15.50");

        keys(host, "DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_LEFT,DPAD_CENTER"); // past the rows to the buttons: Check out
        assertTrue(waitFor(host, PaymentMethod.class));
        expect(host, "From the personal account", "Cash on delivery");
        keys(host, "DPAD_CENTER");
        // The refused order leaves the cart as it was, which the next line checks.
        assertTrue(waitForToast(host, "The order failed"));
        expect(host, "Coffee", "Pizza Margherita", "Total: $15.50");
        // The request is matched by its prefix, so any parameters that follow the second quanity[]
        // do not matter.
        assertTrue(MiddlewareStub.requests().stream().anyMatch(r -> r.startsWith(
                "GET /shop/new-order?payment_method=account&uri[]=coffee&quanity[]=1&uri[]=pizza&quanity[]=1")));

        // A balance of 20.00 covers the 15.50 total.
        MiddlewareStub.setBalance("20.00");
        // After the failed order the focus is still on Check out, so one OK reopens the payment
        // choice.
        keys(host, "DPAD_CENTER"); // Check out again
        assertTrue(waitFor(host, PaymentMethod.class));
        expect(host, "From the personal account");
        keys(host, "DPAD_CENTER");
        assertTrue(waitForToast(host, "Your order is placed"));
        // A placed order leaves the shop and goes back to the Launcher.
        assertTrue(waitFor(host, Launcher.class));
    }
}
