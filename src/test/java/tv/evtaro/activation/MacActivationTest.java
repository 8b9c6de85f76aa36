/*
 * Checks a provider that skips card entry. Choosing it leads straight to the Launcher, the
 * middleware stub receives a register-user request carrying a mac parameter, and the certificate
 * file is written as with card activation.
 */
package tv.evtaro.activation;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Launcher;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class MacActivationTest {
    @Test
    public void providerThatIgnoresActivationRegistersTheBoxByItsMac() throws Exception {
        Host host = Box.boot();
        Box.chooseProvider(host, "26835"); // ignore_activation: no card asked
        assertTrue(host.waitFor(Launcher.class, 15000));
        assertTrue(host.waitForText("TV guide", 15000));
        // Only the path and the parameter name are matched, not the address value.
        assertTrue(MiddlewareStub.requests().stream().anyMatch(r -> r.contains("/register-user?mac=")));
        assertTrue(host.app().getFileStreamPath("certificate.der").exists());
    }
}
