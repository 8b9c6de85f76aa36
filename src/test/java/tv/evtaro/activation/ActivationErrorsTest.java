package tv.evtaro.activation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.android.Numpad;
import tv.evtaro.android.ServiceTypeChooser;
import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class ActivationErrorsTest {
    @Test
    public void eachErrorShowsItsMessageAndGoesBackAStep() throws Exception {
        Host host = Box.boot();
        // OK with no provider id: asked again
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(ServiceTypeChooser.class, 5000));
        host.press("DPAD_CENTER");
        assertTrue(host.waitFor(Numpad.class, 5000));
        host.keys(Box.NUMPAD_OK);
        assertTrue(host.waitForText("Enter your provider ID", 5000));
        // a provider id outside the operator's range: refused, and the id asked again
        Box.enter(host, "26899");
        assertTrue(host.waitForText("Unknown provider ID", 10000));
        assertTrue(host.waitFor(Numpad.class, 5000));
        Box.enter(host, Box.PROVIDER);
        // card 10003 (stubs/data/cards.csv) with a wrong PIN: back to the PIN
        assertTrue(host.waitForText("access card number", 10000));
        Box.enter(host, "10003");
        assertTrue(host.waitForText("PIN", 10000));
        Box.enter(host, "99999");
        assertTrue(host.waitForText("Activation failed", 10000));
        assertTrue(host.waitForText("PIN code of access card 10003", 5000));
        // its right PIN, but it may activate no more boxes (error 262263): back to the PIN
        Box.enter(host, "11111");
        assertTrue(host.waitForText("activation limit", 10000));
        assertTrue(host.waitForText("PIN code of access card 10003", 5000));
        assertFalse(host.app().getFileStreamPath("certificate.der").exists());
    }
}
