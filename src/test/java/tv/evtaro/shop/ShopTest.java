/*
 * Walks the shop catalogue from the menu, comparing whole lists of visible texts, so both the
 * items and their order are checked. The Movies sort order is stored in the default shared
 * preferences, which is why it survives leaving and re-entering the level. A search is typed
 * letter by letter on the Search screen. Its result is shown as a new level, and the stub records
 * a /shop/movies.xml request with the lowercased query.
 */
package tv.evtaro.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.evtaro.shop.RemoteBox.keys;
import static tv.evtaro.shop.RemoteBox.waitFor;
import static tv.evtaro.shop.RemoteBox.expect;

import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Search;
import tv.evtaro.android.Shop;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = RemoteBox.ShadowNoTouchView.class)
public class ShopTest {
    /** The catalogue from the menu: a level opened and left, package prices, sorting kept, a search at a level and from the root's item. */
    @Test
    public void catalogueLevelsPricesSortAndSearch() throws Exception {
        Host host = RemoteBox.open(RemoteBox.SHOP, Shop.class);
        expect(host, "Cart");
        // The root shows the Shop header, then every item, including its own Search movies entry
        // and Cart.
        assertEquals(List.of("Shop", "Movies", "TV packages", "Radio packages", "Room service", "Search movies", "Cart"),
                host.visibleTexts());

        keys(host, "DPAD_RIGHT,DPAD_CENTER");
        expect(host, "Basic TV", "$5/month", "Sport Plus", "$7.50/month");
        keys(host, "BACK");
        // Waiting for the root list here lets the single left below move the focus from TV
        // packages to Movies.
        expect(host, "Room service");

        keys(host, "DPAD_LEFT,DPAD_CENTER"); // Movies: newest first
        expect(host, "The Test Pattern");
        // The header shows the Shop and Movies crumbs, then the Search and Sort buttons, then the
        // titles newest first.
        assertEquals(List.of("Shop", "Movies", "Search", "Sort", "The Broadcast", "Late Night", "Colour Bars", "The Test Pattern"),
                host.visibleTexts());
        keys(host, "MENU");
        expect(host, "By name", "By date");
        keys(host, "DPAD_CENTER,BACK"); // by name; out and in again: still by name
        expect(host, "Room service");
        keys(host, "DPAD_CENTER");
        expect(host, "The Test Pattern");
        // Sorted by name, the order is Colour Bars, Late Night, The Broadcast, The Test Pattern.
        assertEquals(List.of("Shop", "Movies", "Search", "Sort", "Colour Bars", "Late Night", "The Broadcast", "The Test Pattern"),
                host.visibleTexts());
        assertEquals("name", PreferenceManager.getDefaultSharedPreferences(host.app()).getString("shop movies sort field", null));

        keys(host, "DPAD_LEFT,DPAD_CENTER"); // the Search button
        assertTrue(waitFor(host, Search.class));
        // The letters C, O and L are typed one key at a time, and DPAD_DOWN then DPAD_CENTER
        // submit them; the request carries the query as col.
        keys(host, "C,O,L,DPAD_DOWN,DPAD_CENTER");
        assertTrue(waitFor(host, Shop.class));
        // The result level adds a Search crumb next to the Search button, hence two Search texts.
        // Only Colour Bars matches, and the exact list is polled because it fills only after the
        // request.
        assertTrue(host.waitUntil(() -> host.visibleTexts().equals(
                List.of("Shop", "Movies", "Search", "Search", "Sort", "Colour Bars")), 10000));
        assertTrue(MiddlewareStub.requests().stream().anyMatch(r -> r.startsWith("GET /shop/movies.xml?query=col&")));

        keys(host, "BACK");
        expect(host, "The Test Pattern");
        // The second BACK leaves the Movies level for the root.
        keys(host, "BACK"); // the root's own search item
        expect(host, "Search movies");
        host.select("Search movies", "DPAD_RIGHT");
        assertTrue(waitFor(host, Search.class));
        keys(host, "L,A,T,E,DPAD_DOWN,DPAD_CENTER");
        assertTrue(waitFor(host, Shop.class));
        // A search from the root's item has no Movies crumb, so the list is Shop, Search, Search,
        // Sort and the single match.
        assertTrue(host.waitUntil(() -> host.visibleTexts().equals(List.of("Shop", "Search", "Search", "Sort", "Late Night")), 10000));
        assertTrue(MiddlewareStub.requests().stream().anyMatch(r -> r.startsWith("GET /shop/movies.xml?query=late&")));
    }
}
