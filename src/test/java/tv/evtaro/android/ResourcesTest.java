/*
 * Checks that a string and a layout resolve through the committed R ids. The string id must map
 * back to its own entry name, and the confirmation layout must inflate with a title view. Text set
 * on that title by id must equal what getString returns for the same id.
 */
package tv.evtaro.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.evtaro.client.android.R;

/** The resource APK that aapt packs keeps the ids of the committed R class. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void stringAndLayoutResolveThroughCommittedIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("launcher_reboot_confirmation",
                context.getResources().getResourceEntryName(R.string.launcher_reboot_confirmation));
        // A null parent is enough here, since only the title inside the inflated view is looked
        // up.
        View root = LayoutInflater.from(context).inflate(R.layout.confirmation, null);
        TextView title = root.findViewById(R.id.title);
        title.setText(R.string.launcher_reboot_confirmation);
        assertEquals(context.getString(R.string.launcher_reboot_confirmation), title.getText().toString());
    }
}
