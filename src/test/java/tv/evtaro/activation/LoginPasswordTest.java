/*
 * Checks a provider whose activation takes a login and password. A wrong password brings an
 * incorrect message and the same form again. The right pair reaches the Launcher, sends an
 * activate-user request with both values to the middleware stub, and leaves a certificate file.
 */
package tv.evtaro.activation;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Launcher;
import tv.evtaro.android.LoginPasswordActivity;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;
import tv.evtaro.stubs.MiddlewareStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class LoginPasswordTest {
    @Test
    public void providerWithLoginAndPasswordActivatesTheBoxThroughActivateUser() throws Exception {
        Host host = Box.boot();
        Box.chooseProvider(host, "26834"); // activate_with_login_password
        assertTrue(host.waitFor(LoginPasswordActivity.class, 10000));
        // Letter key names type into the focused field, and DPAD_DOWN moves from login to password
        // and then to the button that DPAD_CENTER presses; here the password is the single letter
        // X.
        host.keys("D,E,M,O,DPAD_DOWN,X,DPAD_DOWN,DPAD_CENTER"); // a wrong password: asked again
        assertTrue(host.waitForText("incorrect", 10000));
        assertTrue(host.waitFor(LoginPasswordActivity.class, 5000));
        host.keys("D,E,M,O,DPAD_DOWN,D,E,M,O,DPAD_DOWN,DPAD_CENTER"); // login demo, password demo, Log in
        assertTrue(host.waitFor(Launcher.class, 15000));
        assertTrue(host.waitForText("TV guide", 15000));
        assertTrue(MiddlewareStub.requests().stream().anyMatch(r -> r.contains("activate-user?username=demo&password=demo")));
        assertTrue(host.app().getFileStreamPath("certificate.der").exists());
    }
}
