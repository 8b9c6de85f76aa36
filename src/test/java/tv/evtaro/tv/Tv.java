package tv.evtaro.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.evtaro.android.VideoViewPro;
import tv.evtaro.host.Box;
import tv.evtaro.host.Codecs;
import tv.evtaro.host.Host;
import tv.evtaro.stubs.MiddlewareStub;

/**
 * The live-TV tests' box: activated against a fresh stand-in, playing through the host's codec
 * stand-ins, and driven by a user who hides the stand-in's welcome message whenever it pops up.
 */
final class Tv {
    static Host activated() throws Exception {
        return activated(Box.PROVIDER);
    }

    static Host activated(String provider) throws Exception {
        MiddlewareStub.start();
        MiddlewareStub.reset();
        Codecs.register();
        return Box.activated(provider);
    }

    /** From the Launcher: the menu item of that name. */
    static void open(Host host, String item) {
        host.select(item, "DPAD_RIGHT");
    }

    static void keys(Host host, String names) {
        Box.keys(host, names, 300);
    }

    /** Lets the app's clock run on by that much at once (timers, auto-hide), then settles. */
    static void later(Host host, int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle(300);
    }

    static boolean waitUntil(Host host, BooleanSupplier condition, long millis) {
        return Box.waitUntil(host, condition, millis);
    }

    static boolean waitForText(Host host, String text, long millis) {
        return Box.waitForText(host, text, millis);
    }

    /** The shown texts under a view, spaces as typed (the channel numbers are padded with no-break spaces). */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().replace('\u00a0', ' ').trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown() ? ((TextView) view).getText().toString().replace('\u00a0', ' ').trim() : null;
    }

    /** The items a list holds, in order. */
    static List<String> items(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            items.add(String.join(" ", textsOf(item)));
        }
        return items;
    }

    static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString().replace('\u00a0', ' ').trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
        texts.removeIf(String::isEmpty);
        return texts;
    }

    /** The first video view on the screen. */
    static VideoViewPro video(Activity activity) {
        return find(activity.getWindow().getDecorView(), VideoViewPro.class);
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
