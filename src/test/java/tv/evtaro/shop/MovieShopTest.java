/*
 * Tests the shop's movie pages and buying. From the Shop, Movies opens the newest movie's page,
 * and the test checks its details, the seance lines, the star rating and the trailer played in
 * SimplePlayer. Then, with a financial password hash set in MiddlewareStub, a second movie's Buy
 * is tried three times. The first try has the wrong password, the second lacks funds, and for the
 * third the stub reports the movie paid, so a confirmation leads to MoviePlayer.
 */
package tv.evtaro.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.evtaro.shop.RemoteBox.expect;
import static tv.evtaro.shop.RemoteBox.keys;
import static tv.evtaro.shop.RemoteBox.waitFor;
import static tv.evtaro.shop.RemoteBox.waitForToast;

import android.view.ViewGroup;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Confirmation;
import tv.evtaro.android.MoviePlayer;
import tv.evtaro.android.MovieShop;
import tv.evtaro.android.Numpad;
import tv.evtaro.android.Shop;
import tv.evtaro.android.SimplePlayer;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN, shadows = RemoteBox.ShadowNoTouchView.class)
public class MovieShopTest {
    /**
     * An NVOD movie's page: details, rating, the next day's seances, its trailer. A VOD movie bought
     * behind the financial password the stand-in asks for (a wrong one refused): unpaid; once the stand-in says it is
     * bought, it plays.
     */
    @Test
    public void movieDetailsTrailerAndBuying() throws Exception {
        Host host = RemoteBox.open(RemoteBox.SHOP, Shop.class);
        // The first DPAD_CENTER opens Movies and the second opens the first movie listed, "The
        // Broadcast".
        keys(host, "DPAD_CENTER"); // Movies, newest first
        expect(host, "The Broadcast");
        keys(host, "DPAD_CENTER");
        assertTrue(waitFor(host, MovieShop.class));
        expect(host, "The Broadcast", "$2.49", "Shown every two hours.", "J. Director", "K. Writer", "L. Star", "8.1 / 10",
                "Seances today");
        // (?s) lets .* cross newlines, so the match succeeds when any line of a text starts with a
        // range like "hh:mm-hh:mm, every 120 min".
        assertTrue(host.waitUntil(() -> host.visibleTexts().stream()
                .anyMatch(t -> t.matches("(?s)(.*\\n)?\\d\\d:\\d\\d-\\d\\d:\\d\\d, every 120 min.*")), 10000)); // a day's last show alone is a line of its own
        // With 8.1 / 10 shown, the first eight star views must be at drawable level 1 and the rest
        // at 0.
        ViewGroup stars = host.top().findViewById(R.id.rating_layout);
        for (int i = 0; i < stars.getChildCount(); i++)
            assertEquals(i < 8 ? 1 : 0, stars.getChildAt(i).getBackground().getLevel());

        // The trailer plays its own stream in SimplePlayer, and BACK returns to the movie page.
        keys(host, "DPAD_LEFT,DPAD_CENTER"); // Trailer
        assertTrue(waitFor(host, SimplePlayer.class));
        assertEquals("http://media-server.example/media/trailer-204.ts", host.top().getIntent().getStringExtra("stream_url"));
        keys(host, "BACK");
        assertTrue(waitFor(host, MovieShop.class));

        // The stub holds the hex MD5 of "1234" as the account's financial password, so "1111" is
        // refused and "1234" accepted.
        MiddlewareStub.setAccount("financial-password", md5("1234"));
        // BACK to the list, then two steps right reach "Colour Bars".
        keys(host, "BACK,DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER"); // Colour Bars
        assertTrue(waitFor(host, MovieShop.class));
        expect(host, "Colour Bars", "$3.99", "6.8 / 10");
        keys(host, "DPAD_LEFT,DPAD_LEFT,DPAD_CENTER"); // Buy
        assertTrue(waitFor(host, Numpad.class));
        expect(host, "Enter the financial password");
        Box.enter(host, "1111");
        assertTrue(waitForToast(host, "Wrong financial password"));
        keys(host, "DPAD_CENTER"); // Buy
        assertTrue(waitFor(host, Numpad.class));
        // The password is right, but the unpaid movie fails on funds instead.
        Box.enter(host, "1234");
        assertTrue(waitForToast(host, "There are not enough funds on your account"));

        // Once the stub reports movie 202 paid, Buy asks to play it instead of charging.
        MiddlewareStub.setPaid("movie-202", true);
        keys(host, "DPAD_CENTER"); // Buy
        assertTrue(waitFor(host, Confirmation.class));
        expect(host, "You have already bought this movie. Play it now?");
        keys(host, "DPAD_CENTER"); // OK
        assertTrue(waitFor(host, MoviePlayer.class));
        // The player gets the movie's title and its content code 202.
        assertEquals("Colour Bars", host.top().getIntent().getStringExtra("title"));
        assertEquals("202", host.top().getIntent().getStringExtra("media content code"));
    }

    static String md5(String text) throws Exception {
        // BigInteger with signum 1 reads the digest as non-negative, so no minus sign appears.
        // %032x restores leading zeros: a digest whose first byte is 0x0a would otherwise print 31
        // digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }
}
