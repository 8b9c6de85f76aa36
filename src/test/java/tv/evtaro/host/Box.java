package tv.evtaro.host;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.LanguageChooser;
import tv.evtaro.android.Numpad;
import tv.evtaro.android.PopupMessage;
import tv.evtaro.android.ServiceTypeChooser;
import tv.evtaro.stubs.MiddlewareStub;

/** A new box taken through activation by its remote, as a user does, against the stand-in. */
public class Box {
    /** The provider of the stand-in's providers.csv that activates with card and PIN. */
    public static final String PROVIDER = "26833";
    public static final String CARD = "10001";
    public static final String PIN = "12345";
    /** From the first digit button of the Numpad to its OK button. */
    public static final String NUMPAD_OK = "DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER";

    /** Boots the box: HOME comes up and, with no certificate yet, activation asks for a language. */
    public static Host boot() throws Exception {
        MiddlewareStub.start();
        Host host = new Host();
        host.startHome();
        assertTrue(host.waitFor(LanguageChooser.class, 10000));
        return host;
    }

    /** Language, internet provider, provider id: the screen after it is the provider's. */
    public static void chooseProvider(Host host, String providerId) {
        keys(host, "DPAD_CENTER", 0);
        assertTrue(waitUntil(host, () -> host.top() instanceof ServiceTypeChooser, 5000));
        keys(host, "DPAD_CENTER", 0);
        assertTrue(waitUntil(host, () -> host.top() instanceof Numpad, 5000));
        enter(host, providerId);
    }

    /** Types digits into the Numpad on top and presses its OK, hiding the welcome if it pops up meanwhile. */
    public static void enter(Host host, String digits) {
        keys(host, String.join(",", digits.split("")) + "," + NUMPAD_OK, 150);
    }

    /** A box activated with the card and PIN, showing the Launcher with the stand-in's menu. */
    public static Host activated() throws Exception {
        return activated(PROVIDER);
    }

    /** The same with another provider of providers.csv that activates with card and PIN. */
    public static Host activated(String provider) throws Exception {
        Host host = activate(provider);
        assertTrue(waitForText(host, "TV guide", 15000));
        return host;
    }

    /** A box activated with the card and PIN: the Launcher comes up. */
    public static Host activate() throws Exception {
        return activate(PROVIDER);
    }

    /** The same with another provider of providers.csv that activates with card and PIN. */
    public static Host activate(String provider) throws Exception {
        Host host = boot();
        chooseProvider(host, provider);
        assertTrue(waitForText(host, "access card number", 10000));
        enter(host, CARD);
        assertTrue(waitForText(host, "PIN", 10000));
        enter(host, PIN);
        assertTrue(waitUntil(host, () -> host.top() instanceof Launcher, 15000));
        return host;
    }

    /** The stand-in's welcome message (stubs/data/messages.txt) pops up with the box's minutely poll: a viewer hides it. */
    public static void hideWelcome(Host host) {
        if (!(host.top() instanceof PopupMessage))
            return;
        List<String> texts = new ArrayList<>();
        Host.collect(host.top().getWindow().getDecorView(), texts);
        if (texts.contains("Welcome to Evtaro TV!")) {
            host.press("BACK");
            host.settle(300);
        }
    }

    /** Presses the keys of a comma-separated list as a viewer: the welcome hidden first, the box let run that long after each. */
    public static void keys(Host host, String names, long settleMillis) {
        for (String name : names.split(",")) {
            hideWelcome(host);
            host.press(name.trim());
            host.settle(settleMillis);
        }
    }

    /** Waits until the condition holds, hiding the welcome meanwhile, or the time is up. */
    public static boolean waitUntil(Host host, BooleanSupplier condition, long millis) {
        return host.waitUntil(() -> {
            hideWelcome(host);
            return condition.getAsBoolean();
        }, millis);
    }

    /** Waits until the top window shows the text, hiding the welcome meanwhile, or the time is up. */
    public static boolean waitForText(Host host, String text, long millis) {
        return waitUntil(host, () -> host.visibleTexts().stream().anyMatch(t -> t.contains(text)), millis);
    }

    /** The stand-in's programmes change at the hour: within this many seconds of it, waits until just after it. */
    public static void clearOfTheHour(long seconds) throws InterruptedException {
        long toHour = 3600 - System.currentTimeMillis() / 1000 % 3600;
        if (toHour < seconds)
            Thread.sleep((toHour + 5) * 1000);
    }
}
