/*
 * Checks that the provider's style is applied to the launcher's views: a gradient on the menu bar,
 * a bitmap on the home image, and the focused gallery item's selector colour and text colour. The
 * test opens LauncherSettings and presses BACK before it inspects anything, then reads every view
 * from the top activity's decor view.
 */
package tv.evtaro.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.LauncherSettings;
import tv.evtaro.client.android.R;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class StyleTest {
    /** The provider's style.xml: a gradient and an image for views by tag, the menu items' selector and font. */
    @Test
    public void theProvidersStyleDressesTheLauncher() throws Exception {
        Host host = Box.activated();
        // the style is applied each time the Launcher comes back
        host.press("MENU");
        assertTrue(host.waitFor(LauncherSettings.class, 5000));
        host.press("BACK");
        assertTrue(host.waitFor(Launcher.class, 5000));

        View root = host.top().getWindow().getDecorView();
        GradientDrawable bar = (GradientDrawable) root.findViewWithTag("menu").getBackground();
        // getColors gives the gradient's colours in order: fully transparent first, then a
        // translucent one.
        assertArrayEquals(new int[] {0x00000000, 0xC0102040}, bar.getColors());
        View image = root.findViewWithTag("home_image");
        // The image background is polled rather than read at once, since it becomes a
        // BitmapDrawable only some time after the view exists.
        assertTrue(host.waitUntil(() -> image.getBackground() instanceof BitmapDrawable, 5000));

        // Waiting for a menu item's text ensures the gallery is filled before its focused item is
        // read.
        assertTrue(host.waitForText("TV guide", 5000));
        View item = host.top().findViewById(R.id.gallery).findFocus();
        // getCurrent picks the selector's drawable for the item's present state, which is focused
        // here.
        assertEquals(0xFF2E6BD8, ((ShapeDrawable) item.getBackground().getCurrent()).getPaint().getColor());
        assertEquals(0xFFFFE082, ((TextView) item.findViewById(R.id.name)).getCurrentTextColor());
    }
}
