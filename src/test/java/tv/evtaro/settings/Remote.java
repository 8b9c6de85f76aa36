package tv.evtaro.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import tv.evtaro.host.Host;

/**
 * A remote that moves the focus to a labelled item, and the host's stand-in for apps other than ours
 * installed on the box (Robolectric's package manager).
 */
class Remote {
    /** Installs a package with a launcher activity, and optionally a viewer for a MIME type. */
    static ComponentName install(String packageName, String label, String activity, String viewsType) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + activity);
        pm.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
        if (viewsType != null) {
            IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
            viewer.addCategory(Intent.CATEGORY_DEFAULT);
            viewer.addDataScheme("file");
            viewer.addDataType(viewsType);
            pm.addIntentFilterForActivity(component, viewer);
        }
        return component;
    }

    /** Moves the focus down (then up) until the item showing the text has it. */
    static void select(Host host, String text) {
        select(host, () -> focused(host).contains(text), text, "DPAD_DOWN", "DPAD_UP");
    }

    /** Moves the focus right (then left) along a row until the item showing the text has it. */
    static void selectInRow(Host host, String text) {
        select(host, () -> focused(host).contains(text), text, "DPAD_RIGHT", "DPAD_LEFT");
    }

    /** Moves the focus down (then up) until the view with the id has it. */
    static void select(Host host, int id) {
        select(host, () -> host.top().getWindow().getDecorView().findFocus().getId() == id, "" + id, "DPAD_DOWN", "DPAD_UP");
    }

    static void select(Host host, BooleanSupplier found, String what, String forward, String back) {
        for (int i = 0; i < 40; i++) {
            if (found.getAsBoolean())
                return;
            host.press(i < 20 ? forward : back);
        }
        assertTrue("no item " + what, false);
    }

    /** Types the text on the box's keyboard into the focused field. */
    static void type(Host host, String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            host.top().dispatchKeyEvent(event);
        host.settle(100);
    }

    /** The texts of the focused item (of a list: its selected row). */
    static List<String> focused(Host host) {
        View view = host.top().getWindow().getDecorView().findFocus();
        if (view instanceof AbsListView)
            view = ((AbsListView) view).getSelectedView();
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (((ViewGroup) view).getChildAt(i) instanceof TextView)
                texts.add(((TextView) ((ViewGroup) view).getChildAt(i)).getText().toString());
        return texts;
    }
}
