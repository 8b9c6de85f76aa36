package tv.evtaro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import tv.evtaro.android.PopupMessage;

/**
 * The host's part of the device, a stand-in for the system's activity manager and input: it
 * starts the activities the app asks for (one task, a back stack with results, CLEAR_TOP,
 * singleTop/singleTask), plays remote-control keys into the top window, lets the main looper and
 * the app's threads run, and reads back what the screen shows. Robolectric does the rest.
 */
public class Host {
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        int requestCode;
        boolean stopped;
    }

    final List<Entry> stack = new ArrayList<>();
    /** Intents the app started that no activity of the app handles (other apps, system settings). */
    public final List<Intent> outside = new ArrayList<>();
    int toastsSeen;

    public Host() {
        Device.boot();
        // a box with a remote and no touch screen: its windows come up out of touch mode
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the HOME activity the way the system does after boot. */
    public Activity startHome() {
        // The device's wall clock: Robolectric's starts at 1970 (clocks on screen show it).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(app().getPackageName()));
    }

    /** Starts an activity by an intent from outside the app, as a developer's "adb shell am start" does. */
    public Activity start(Intent intent) {
        launch(intent, -1);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Runs the main looper in step with real time while the app's threads work. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idleFor(50);
            pump();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        idle();
        pump();
    }

    /**
     * Runs the messages the main looper has due, its clock going on meanwhile as the box's does (by
     * the time each took, a millisecond at least), so that an animation that posts itself until its
     * time is up (a Gallery's scroll) ends. A looper that never rests fails the run.
     */
    static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.nanoTime();
        while (!looper.isIdle()) {
            if (System.nanoTime() - start > 60_000_000_000L)
                throw new AssertionError("the main looper has not rested for a minute");
            long before = System.nanoTime();
            looper.runOneTask();
            // in whole milliseconds: a background looper (ExoPlayer's) counts its wait down in them, and one
            // that missed a fraction slept past its due message until the next advance, for ever when none came
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(1, (System.nanoTime() - before + 999_999) / 1_000_000)));
        }
    }

    /** As the looper's idleFor, each message run by idle(): the clock moves to the next due, up to the end. */
    static void idleFor(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        for (long next; (next = looper.getNextScheduledTaskTime().toMillis()) != 0 && next <= end; idle())
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
        idle();
    }

    /** Waits until the top activity is of the given class, or the time is up. */
    public boolean waitFor(Class<? extends Activity> cls, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle(100);
            if (cls.isInstance(top()))
                return true;
        }
        return cls.isInstance(top());
    }

    /** Waits until the condition holds, or the time is up. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            settle(100);
        }
        return true;
    }

    /** Waits until the top window shows the text. */
    public boolean waitForText(String text, long millis) {
        return waitUntil(() -> visibleTexts().stream().anyMatch(t -> t.contains(text)), millis);
    }

    /** Presses the keys of a comma-separated list, letting the app run a little after each. */
    public void keys(String names) {
        for (String name : names.split(",")) {
            press(name.trim());
            settle(150);
        }
    }

    /**
     * Moves the focus with the key (by name) to the item that shows the text, and presses OK there;
     * a popup message over the screen (the operator's) is hidden first.
     */
    public void select(String text, String key) {
        while (top() instanceof PopupMessage)
            keys("BACK");
        for (int i = 0; i < 12 && !focusedTexts().contains(text); i++)
            keys(key);
        if (!focusedTexts().contains(text))
            throw new AssertionError("no " + text + " by " + key + ", focus on " + focusedTexts());
        press("DPAD_CENTER");
        settle(150);
    }

    /** What the focused item shows (a list: its selected row; nothing for a container of items). */
    public List<String> focusedTexts() {
        List<String> texts = new ArrayList<>();
        View view = top().getWindow().getDecorView().findFocus();
        if (view instanceof AdapterView)
            view = ((AdapterView<?>) view).getSelectedView();
        if (view != null && view.getFocusables(View.FOCUS_DOWN).size() <= 1)
            collect(view, texts);
        return texts;
    }

    /** Waits for a popup message that shows the text, hiding others the box gets meanwhile (the operator's). */
    public boolean awaitMessage(String text, long millis) {
        return waitUntil(() -> {
            if (!(top() instanceof PopupMessage))
                return false;
            if (visibleTexts().stream().anyMatch(t -> t.contains(text)))
                return true;
            press("BACK");
            return false;
        }, millis);
    }

    /** Presses and releases a key given by name: DPAD_DOWN, DPAD_CENTER, MENU, BACK, 0-9, ... */
    public void press(String name) {
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN)
            throw new IllegalArgumentException("unknown key " + name);
        press(code);
    }

    public void press(int code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Activity activity = top();
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0);
        KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0);
        boolean handled;
        View root;
        if (dialog != null && dialog.isShowing()) {
            remote(dialog.getWindow().getDecorView());
            handled = dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
            root = dialog.getWindow().getDecorView();
        } else {
            remote(activity.getWindow().getDecorView());
            // Robolectric's getCurrentFocus() gives only what was set on it: the window's focus, as a device gives it.
            shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            handled = activity.dispatchKeyEvent(down);
            activity.dispatchKeyEvent(up);
            root = activity.getWindow().getDecorView();
        }
        // What the view root does with an arrow nobody took: moves the focus.
        int direction = code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (!handled && direction != 0) {
            View focused = root.findFocus();
            View next = focused != null ? focused.focusSearch(direction) : null;
            if (next != null)
                next.requestFocus(direction);
        }
        idle();
        pump();
    }

    /** A box driven by a remote control (its windows out of touch mode from boot): something has the focus. */
    static void remote(View decor) {
        if (decor.findFocus() == null)
            decor.requestFocus(View.FOCUS_DOWN);
        idleFor(20);
        // A list that was told its selection in onCreate still shows none here until the first key:
        // give it now, as a device would.
        View focused = decor.findFocus();
        if (focused instanceof AbsListView && ((AbsListView) focused).getSelectedItemPosition() < 0) {
            ReflectionHelpers.callInstanceMethod(focused, "resurrectSelectionIfNeeded");
            idleFor(20);
        }
    }

    /** The texts the top window shows, in layout order, and the toasts shown since the last call. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (top() == null)
            return texts;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (top() != null)
            collect(top().getWindow().getDecorView(), texts);
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), texts);
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++)
            texts.add("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text"));
        toastsSeen = toasts.size();
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the top window (and a dialog over it) into a PNG. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            dialog.getWindow().getDecorView().draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts what the app asked for, follows what it recreated and closes what it finished. */
    void pump() {
        for (int round = 0; round < 20; round++) {
            boolean changed = false;
            for (Entry entry : stack) // an activity the app recreated is a new instance of its controller
                entry.activity = entry.controller.get();
            for (IntentForResult started : drainStarted()) {
                launch(started.intent, started.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity.isFinishing()) {
                    close(i);
                    changed = true;
                }
            }
            if (!changed)
                return;
            idle();
        }
    }

    static List<IntentForResult> drainStarted() {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<IntentForResult> started = new ArrayList<>();
        IntentForResult next;
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null)
            started.add(next);
        ReflectionHelpers.callInstanceMethod(instrumentation, "clearNextStartedActivities");
        Collections.reverse(started); // the shadow hands them out newest first
        return started;
    }

    void launch(Intent intent, int requestCode) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        ComponentName component = intent.getComponent();
        if (component == null && info != null && info.activityInfo != null)
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> cls = null;
        if (component != null && component.getPackageName().equals(app().getPackageName())) {
            try {
                cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null) {
            outside.add(intent);
            System.out.println("[host] outside the app: " + intent);
            return;
        }
        ActivityInfo activityInfo = null;
        try {
            activityInfo = app().getPackageManager().getActivityInfo(new ComponentName(app(), cls), 0);
        } catch (Exception e) {
            // not declared: started as standard
        }
        int launchMode = activityInfo != null ? activityInfo.launchMode : ActivityInfo.LAUNCH_MULTIPLE;
        int flags = intent.getFlags();
        int existing = -1;
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).activity.getClass() == cls) {
                existing = i;
                break;
            }
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        if (existing >= 0 && clearTop) {
            while (stack.size() - 1 > existing)
                destroyTop();
            Entry entry = stack.get(existing);
            boolean reuse = launchMode != ActivityInfo.LAUNCH_MULTIPLE || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (reuse) {
                entry.controller.newIntent(intent);
                resume(entry);
                return;
            }
            destroyTop();
        } else if (existing == stack.size() - 1 && existing >= 0
                && (launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            stack.get(existing).controller.newIntent(intent);
            return;
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.activity.isFinishing())
            below.controller.pause();
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(cls, new Intent(intent).setComponent(new ComponentName(app(), cls)));
        entry.activity = entry.controller.get();
        stack.add(entry);
        entry.controller.setup();
        remote(entry.activity.getWindow().getDecorView());
        if (below != null && !below.activity.isFinishing() && !translucent(entry.activity)) {
            below.controller.stop();
            below.stopped = true;
        }
        System.out.println("[host] started " + cls.getSimpleName());
    }

    static boolean translucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    void resume(Entry entry) {
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        entry.controller.resume();
    }

    void destroyTop() {
        Entry entry = stack.remove(stack.size() - 1);
        entry.controller.pause().stop().destroy();
    }

    /** Closes a finished activity: its result goes to the one below, which comes back. */
    void close(int index) {
        Entry entry = stack.get(index);
        boolean wasTop = index == stack.size() - 1;
        stack.remove(index);
        entry.controller.pause().stop().destroy();
        System.out.println("[host] finished " + entry.activity.getClass().getSimpleName());
        if (index > 0) {
            Entry caller = stack.get(index - 1);
            if (entry.requestCode >= 0)
                shadowOf(caller.activity).receiveResult(entry.intent,
                        shadowOf(entry.activity).getResultCode(), shadowOf(entry.activity).getResultIntent());
            if (wasTop && !caller.activity.isFinishing())
                resume(caller);
        }
    }
}
