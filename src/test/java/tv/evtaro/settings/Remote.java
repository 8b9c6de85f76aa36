package tv.evtaro.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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
        for (int i = 0; i < 30; i++) {
            if (focused(host).contains(text))
                return;
            host.press(i < 15 ? "DPAD_DOWN" : "DPAD_UP");
        }
        assertTrue("no item " + text, false);
    }

    /** Moves the focus right until the launcher menu item showing the text has it. */
    static void menu(Host host, String text) {
        for (int i = 0; i < 20 && !focused(host).contains(text); i++)
            host.press("DPAD_RIGHT");
        assertTrue("no menu item " + text, focused(host).contains(text));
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
