package tv.evtaro.shop;

import static org.junit.Assert.assertTrue;
import static tv.evtaro.shop.RemoteBox.keys;
import static tv.evtaro.shop.RemoteBox.waitFor;
import static tv.evtaro.shop.RemoteBox.expect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Shop;
import tv.evtaro.android.ShopCart;
import tv.evtaro.android.ShopItemDetails;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = RemoteBox.ShadowNoTouchView.class)
public class ShopItemDetailsTest {
    /** An item's page: price and sum by quantity; its button puts it into the cart, and the page then says it is there. */
    @Test
    public void itemPageAddsTheItemToTheCart() throws Exception {
        Host host = RemoteBox.open(RemoteBox.SHOP, Shop.class);
        keys(host, "DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER"); // Room service
        expect(host, "Pizza Margherita");
        keys(host, "DPAD_CENTER");
        assertTrue(waitFor(host, ShopItemDetails.class));
        expect(host, "Pizza Margherita", "$12.50", "1", "Sum: $12.50", "Add to cart");

        keys(host, "DPAD_UP,DPAD_RIGHT,DPAD_CENTER"); // +
        expect(host, "2", "Sum: $25.00");
        keys(host, "DPAD_DOWN,DPAD_CENTER"); // Add to cart
        assertTrue(waitFor(host, ShopCart.class));
        expect(host, "Pizza Margherita", "2", "$12.50", "$25.00", "Total: $25.00");

        keys(host, "BACK"); // to the shop, the item again
        assertTrue(waitFor(host, Shop.class));
        keys(host, "DPAD_CENTER");
        assertTrue(waitFor(host, ShopItemDetails.class));
        expect(host, "In the cart", "2", "Apply");
    }
}
