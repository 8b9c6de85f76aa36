package tv.evtaro.activation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.evtaro.host.Box;
import tv.evtaro.host.Host;
import tv.evtaro.host.Start;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class FirstStartTest {
    @Test
    public void applicationStartsItsPartsAndHomeAsksForTheLanguageOfActivation() throws Exception {
        // Application.onCreate ran to its end: the time-shift player's local web server answers,
        // and the screen on/off receivers, registered near its end, are in place
        HttpURLConnection server = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        assertTrue(server.getResponseCode() > 0);
        Host host = Box.boot(); // HOME: Launcher, no certificate: Activation, which asks for the language
        assertTrue(shadowOf(host.app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(host.top().getIntent().getBooleanExtra("activation mode", false));
        assertFalse(host.app().getFileStreamPath("certificate.der").exists());
    }
}
