/*
 * Checks the periodic reload of configuration. Right after activation, the middleware stub has had
 * exactly one request each for the provider, style and menu files. Within 70 s each is requested a
 * second time, and the Storage log then shows the activated provider applied twice.
 */
package tv.evtaro.activation;

import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class ConfigReloadTest {
    /**
     * Counts recorded middleware requests that match the predicate. The predicates test the start
     * of the request line, so a query string after the path still matches.
     */
    static long count(Predicate<String> request) {
        return MiddlewareStub.requests().stream().filter(request).count();
    }

    /** Application's config_reloader sleeps a minute of real time and reloads; this test waits for it. */
    @Test
    public void aMinuteAfterTheStartTheProviderStyleAndMenuAreLoadedAgain() throws Exception {
        Host host = Box.activated(); // loaded each once
        Predicate<String> provider = r -> r.startsWith("GET /iptv-providers/" + Box.PROVIDER + ".xml");
        Predicate<String> style = r -> r.startsWith("GET /android/style.xml");
        Predicate<String> menu = r -> r.startsWith("GET /android/menu.xml");
        assertTrue(count(provider) == 1 && count(style) == 1 && count(menu) == 1);
        // 70 s leaves ten seconds past the reloader's minute for all three second requests to
        // arrive.
        assertTrue(host.waitUntil(() -> count(provider) == 2 && count(style) == 2 && count(menu) == 2, 70000));
        // and the provider it got is applied again
        assertTrue(host.waitUntil(() -> ShadowLog.getLogsForTag("Storage").stream()
                .filter(l -> l.msg.equals("setActivatedIptvProvider done (iptv provider id=" + Box.PROVIDER + ")"))
                .count() == 2, 5000));
    }
}
