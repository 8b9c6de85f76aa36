/*
 * Runs a first-run activation wizard. It opens a chain of child screens with
 * startActivityForResult, and onActivityResult reacts to each result, using the request code as
 * the stage constant. start_stage records the stage in the static current_stage and opens the
 * matching screen; the loading view is shown only for the two waiting stages. Once the provider is
 * known, activation uses one of two routes: a card number plus a five-digit PIN sent over a raw
 * HTTP/1.0 socket, or a login and password sent through Storage.activateUser. Both routes end in a
 * PKCS12 keystore whose certificate and private key are written to app-private files before the
 * Launcher starts. The provider must be received first, because the card, PIN and login stages all
 * read iptv_provider.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import tv.evtaro.client.android.R;

public class Activation extends Activity {
    private static final String TAG = "Activation";

    /**
     * Stage constants that also serve as request codes for startActivityForResult, so
     * onActivityResult can switch on the returned code. WAITING_PROVIDER and WAITING_ACCESS_CARD
     * open no screen; start_stage only shows the loading view for them.
     */
    static final int CHOOSE_LANGUAGE = 200;
    static final int CHOOSE_SERVICE_TYPE = 201;
    static final int GET_PROVIDER_ID = 202;
    static final int GET_CARD_NUMBER = 203;
    static final int GET_PIN_CODE = 204;
    static final int WAITING_PROVIDER = 206;
    static final int WAITING_ACCESS_CARD = 207;
    static final int GET_LOGIN_PASSWORD = 208;
    /**
     * The first %s takes the card number and the second takes the PIN. For example, card 123 with
     * PIN 45678 gives the query int:access_card_number=123&int:part_1=45678.
     */
    static final String ACTIVATION_PATH_FORMAT = "/evtaro:iptv/new_activation_request/1.access_card?"
            + "int:access_card_number=%s&int:part_1=%s";
    /**
     * Set by iptv_provider_listener. DownloadTask reads it for the activation host and port, and
     * processActivationXml stores it as the activated provider once the keystore is saved.
     */
    Storage.IptvProvider iptv_provider;
    /**
     * Static, so its value outlives a single instance of the activity. Asynchronous callbacks
     * compare against it so they advance the wizard only while it is still waiting at the expected
     * stage.
     */
    static int current_stage = CHOOSE_LANGUAGE;
    String card_number = null;
    String pin_code = null;
    View loading_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activation);
        loading_view = findViewById(R.id.loading);
        // The provider-ID numpad intent can be built now; the card, PIN and login intents are
        // built later, once the provider or card number they show is known.
        get_provider_id_intent = new Intent(this, Numpad.class);
        String version = String.format(getString(R.string.activation_version),
                Storage.getFirmwareVersion(), Storage.getApplicationVersion(),
                Utils.getSTBmodel());
        TextView versionTextView = (TextView) findViewById(R.id.version);
        versionTextView.setText(version);

        choose_language = new Intent(this, LanguageChooser.class)
                .putExtra("activation mode", true);
        choose_service_type = new Intent(this, ServiceTypeChooser.class);
        start_stage(CHOOSE_LANGUAGE);
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        // Each case handles the screen that was started with that stage as its request code.
        // Result code 1 means a value was entered; 0 means the user backed out, which steps back
        // one stage.
        switch (request_code) {
            case CHOOSE_LANGUAGE:
                if (result_code == 1) {
                    start_stage(CHOOSE_SERVICE_TYPE);
                } else {
                    start_stage(CHOOSE_LANGUAGE); // get language one more time if back pressed
                }
                break;
            case CHOOSE_SERVICE_TYPE:
                if (result_code == 0) {
                    start_stage(CHOOSE_LANGUAGE);
                }
                if (result_code == 1) {
                    // A missing or unrecognised service type reopens the chooser instead of
                    // failing.
                    String service_type = data.getStringExtra("provider type");
                    if (service_type ==  null) {
                        start_stage(CHOOSE_SERVICE_TYPE);
                        return;
                    }
                    if (service_type.equals("internet provider")) {
                        start_stage(GET_PROVIDER_ID); // ask for provider_id
                        return;
                    }
                    // Local and no-provider types skip the numpad and look up the provider by a
                    // fixed key. iptv_provider_listener then decides the next stage.
                    if (service_type.equals("local provider")) {
                        start_stage(WAITING_PROVIDER);
                        Storage.getIptvProvider("local provider", iptv_provider_listener);
                        return;
                    }
                    if (service_type.equals("no provider")) {
                        start_stage(WAITING_PROVIDER);
                        Storage.getIptvProvider("no provider", iptv_provider_listener);
                        return;
                    }
                    start_stage(CHOOSE_SERVICE_TYPE);
                }
                break;
            case GET_PROVIDER_ID:
                if (result_code == 0) {
                    start_stage(CHOOSE_SERVICE_TYPE);
                }
                if (result_code == 1) {
                    String iptv_provider_id = data.getStringExtra("return");
                    if (iptv_provider_id == null || iptv_provider_id.length() <= 0) {
                        start_stage(GET_PROVIDER_ID);
                        return;
                    }
                    // Only IDs from 26833 through 26840 inclusive are accepted. For example, 26832
                    // or 26841 shows the wrong-provider toast and reopens the numpad.
                    if (Integer.parseInt(iptv_provider_id) < 26833 ||
                            Integer.parseInt(iptv_provider_id) > 26840) {
                        start_stage(GET_PROVIDER_ID);
                        Toast.makeText(this, getString(R.string.activation_wrong_provider), Toast.LENGTH_LONG).show();
                        return;

                    }
                    start_stage(WAITING_PROVIDER);
                    Storage.getIptvProvider(iptv_provider_id, iptv_provider_listener);
                }
                break;
            case GET_CARD_NUMBER:
                if (result_code == 0) {
                    start_stage(CHOOSE_SERVICE_TYPE);
                }
                if (result_code == 1) {
                    card_number = data.getStringExtra("return");
                    if (card_number == null || card_number.length() <= 0) {
                        start_stage(GET_CARD_NUMBER);
                        return;
                    }
                    // The PIN prompt is built here because its title is formatted with the card
                    // number just entered.
                    get_pin_code_intent = new Intent(this, Numpad.class);
                    get_pin_code_intent.putExtra("title",
                            String.format(getString(R.string.activation_enter_pin_code), card_number));
                    get_pin_code_intent.putExtra("logo url", iptv_provider.logoUrl);
                    start_stage(GET_PIN_CODE);
                }
                break;
            case GET_PIN_CODE:
                if (result_code == 0) {
                    start_stage(GET_CARD_NUMBER);
                }
                if (result_code == 1) {
                    pin_code = data.getStringExtra("return");
                    // Only a PIN of exactly five characters is sent. Any other length shows the
                    // failure toast and reopens PIN entry.
                    if (pin_code == null || pin_code.length() != 5) {
                        Toast.makeText(this, getString(R.string.activation_failed), Toast.LENGTH_LONG).show();
                        start_stage(GET_PIN_CODE);
                        return;
                    }
                    start_stage(WAITING_ACCESS_CARD);
                    // The network request runs off the UI thread, and DownloadTask.onPostExecute
                    // chooses what happens next.
                    new DownloadTask().execute(
                            String.format(Locale.ROOT, ACTIVATION_PATH_FORMAT, card_number, pin_code));

                }
                break;
            // Unlike the numpad and chooser screens, the login screen reports its result with the
            // platform RESULT_OK and RESULT_CANCELED constants.
            case GET_LOGIN_PASSWORD:
                if (result_code == RESULT_CANCELED) {
                    start_stage(CHOOSE_SERVICE_TYPE);
                }
                if (result_code == RESULT_OK) {
                    final String login = data.getStringExtra("login");
                    final String password = data.getStringExtra("password");
                    // The loading view is shown directly rather than through start_stage, so
                    // current_stage stays GET_LOGIN_PASSWORD while the request is in flight.
                    loading_view.setVisibility(View.VISIBLE);
                    Storage.activateUser(login, password, new Storage.ActivateUserListener() {
                        @Override
                        public void onSuccess(String keystorePassword, byte[] keystoreBinary) {
                            loading_view.setVisibility(View.GONE);
                            try {
                                processActivationXml(keystorePassword, keystoreBinary);
                            } catch (Exception ex) {
                                Log.d(TAG, ex.getMessage(), ex);
                                Toast.makeText(
                                        Activation.this, R.string.error_cannot_save_keystore,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startActivity(new Intent(Activation.this, Launcher.class).setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            return;
                        }
                        @Override
                        public void onError(String message) {
                            loading_view.setVisibility(View.GONE);
                            Toast.makeText(Activation.this, message, Toast.LENGTH_SHORT).show();
                            // A rejected login reopens the login screen so the user can try again.
                            Activation.this.start_stage(Activation.GET_LOGIN_PASSWORD);
                        }
                    });

                }
                break;
        }
    }


    /**
     * Receives the result of Storage.getIptvProvider. It first builds the input intent for the
     * provider's activation method, so the intent is ready when start_stage opens it.
     */
    Storage.IptvProviderListener iptv_provider_listener = new Storage.IptvProviderListener() {
        @Override
        public void onProviderReceived(String provider_id, Storage.IptvProvider provider) {
            iptv_provider = provider;
            if (provider.activateWithLoginPassword) {
                get_login_password_intent = new Intent(Activation.this, LoginPasswordActivity.class);
            } else {
                get_card_number_intent = new Intent(Activation.this, Numpad.class);
                get_card_number_intent.putExtra("title", getString(R.string.activation_enter_card_number));
                get_card_number_intent.putExtra("logo url", iptv_provider.logoUrl);
            }
            // The no-provider choice needs no credentials. The provider is stored as activated,
            // the style is reloaded and the Launcher opens at once.
            if ("no provider".equals(iptv_provider.id)) {
                Storage.setActivatedIptvProvider(iptv_provider);
                StyleManager.reloadStyle(Activation.this);
                startActivity(new Intent(Activation.this, Launcher.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            }
            // Advances only if the wizard is still waiting; a late result just replaces
            // iptv_provider.
            if (current_stage == WAITING_PROVIDER) {
                if (provider.activateWithLoginPassword) {
                    start_stage(GET_LOGIN_PASSWORD);
                } else {
                    start_stage(GET_CARD_NUMBER);
                }
            }
        }

        @Override
        public void onError(String provider_id, ErrorCode error_code) {
            // Error codes other than these two show no toast, but they still return to the
            // service-type chooser while waiting.
            switch (error_code) {
                case NETWORK_ERROR:
                    Toast.makeText(Activation.this,
                            getString(R.string.activation_network_error), Toast.LENGTH_LONG).show();
                    break;
                case NO_SUCH_PROVIDER:
                    Toast.makeText(Activation.this,
                            getString(R.string.activation_wrong_provider), Toast.LENGTH_LONG).show();
                    break;
            }
            if (current_stage == WAITING_PROVIDER) {
                start_stage(CHOOSE_SERVICE_TYPE);
            }
        }
    };
    Intent choose_language;
    Intent get_card_number_intent;
    Intent get_provider_id_intent;
    Intent get_pin_code_intent;
    Intent get_login_password_intent;
    Intent choose_service_type;

    /**
     * Sets current_stage before launching anything, so callbacks from the launched screen or
     * request see the new stage. The switch opens a screen only for stages that have one; the
     * final visibility check then applies to every stage.
     */
    void start_stage(int stage) {
        current_stage = stage;
        switch (stage) {
        case CHOOSE_LANGUAGE:
            startActivityForResult(choose_language, CHOOSE_LANGUAGE);
            current_stage = stage;
            break;
        case CHOOSE_SERVICE_TYPE:
            startActivityForResult(choose_service_type, CHOOSE_SERVICE_TYPE);
            break;
        case GET_PROVIDER_ID:
            get_provider_id_intent.putExtra("title",
                    getString(R.string.activation_enter_provider_id));
            startActivityForResult(get_provider_id_intent, GET_PROVIDER_ID);
            break;
        case GET_CARD_NUMBER:
            // Providers flagged ignoreActivation skip card entry. Storage.activateUser is called
            // without credentials, and the returned keystore is saved directly.
            if (iptv_provider.ignoreActivation) {
                loading_view.setVisibility(View.VISIBLE);
                Storage.activateUser(new Storage.ActivateUserListener() {
                    @Override
                    public void onSuccess(String keystorePassword, byte[] keystoreBinary) {
                        loading_view.setVisibility(View.GONE);
                        try {
                            processActivationXml(keystorePassword, keystoreBinary);
                        } catch (Exception ex) {
                            Log.d(TAG, ex.getMessage(), ex);
                            Toast.makeText(
                                    Activation.this, R.string.error_cannot_save_keystore,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startActivity(new Intent(Activation.this, Launcher.class).setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        return;
                    }

                    @Override
                    public void onError(String message) {
                        loading_view.setVisibility(View.GONE);
                        Toast.makeText(Activation.this, message, Toast.LENGTH_SHORT).show();
                        // A failure on this path goes back to the service-type chooser rather than
                        // to card entry.
                        Activation.this.start_stage(Activation.CHOOSE_SERVICE_TYPE);
                    }
                });
            } else {
                startActivityForResult(get_card_number_intent, GET_CARD_NUMBER);
            }
            break;
        case GET_PIN_CODE:
            startActivityForResult(get_pin_code_intent, GET_PIN_CODE);
            break;
        case GET_LOGIN_PASSWORD:
            // The same credential-free shortcut as card entry, for providers that would otherwise
            // ask for a login and password.
            if (iptv_provider.ignoreActivation) {
                loading_view.setVisibility(View.VISIBLE);
                Storage.activateUser(new Storage.ActivateUserListener() {
                    @Override
                    public void onSuccess(String keystorePassword, byte[] keystoreBinary) {
                        loading_view.setVisibility(View.GONE);
                        try {
                            processActivationXml(keystorePassword, keystoreBinary);
                        } catch (Exception ex) {
                            Log.d(TAG, ex.getMessage(), ex);
                            Toast.makeText(
                                    Activation.this, R.string.error_cannot_save_keystore,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startActivity(new Intent(Activation.this, Launcher.class).setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        return;
                    }

                    @Override
                    public void onError(String message) {
                        loading_view.setVisibility(View.GONE);
                        Toast.makeText(Activation.this, message, Toast.LENGTH_SHORT).show();
                        Activation.this.start_stage(Activation.CHOOSE_SERVICE_TYPE);
                    }
                });
            } else {
                startActivityForResult(get_login_password_intent, GET_LOGIN_PASSWORD);
            }
            break;
        default:
        }
        // Every stage passes through here, so the loading view ends up visible only for
        // WAITING_PROVIDER and WAITING_ACCESS_CARD.
        if (stage == WAITING_PROVIDER || stage == WAITING_ACCESS_CARD) {
            loading_view.setVisibility(View.VISIBLE);
        } else {
            loading_view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("alkor", "onConfigurationChanged");
        setContentView(R.layout.activation);
        String version = String.format(getString(R.string.activation_version),
                Storage.getFirmwareVersion(), Storage.getApplicationVersion(),
                Utils.getSTBmodel());
        TextView versionTextView = (TextView) findViewById(R.id.version);
        versionTextView.setText(version);
    }

    /**
     * Parses the server's XML reply. It returns an Exception carrying a user-facing message when
     * error_code is non-zero, or null once the keystore has been decoded and saved. Parser, XPath,
     * Base64 and keystore failures are thrown, not returned.
     */
    public Exception processActivationXml(InputStream is_xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        DocumentBuilder db;
        db = dbf.newDocumentBuilder();
        // never fetch external entities referenced by the server response
        db.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc;
        doc = db.parse(is_xml);
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        String error_description = (String) xpath.compile("//error_description/text()").
                evaluate(doc, XPathConstants.STRING);
        String error_code_s = (String) xpath.compile("//error_code/text()").
                evaluate(doc, XPathConstants.STRING);
        // A missing or non-numeric error_code leaves 0 and counts as success. For example, an
        // absent element yields "", which fails parseInt and is ignored.
        int error_code = 0;
        try {
            error_code = Integer.parseInt(error_code_s);
        } catch (NumberFormatException ignored) {
        }
        Exception result;
        if (error_code != 0) {
            Log.d("XXXX",
                    "error " + error_code_s + " = " + error_code + " desc " + error_description);
            // Code 262263 gets the out-of-limit message; every other non-zero code gets the
            // generic failure message.
            if (error_code == 262263) {
                result = new Exception(getString(R.string.activation_out_of_limit));
            } else {
                result = new Exception(getString(R.string.activation_failed));
            }
        } else {
            // Only elements whose type attribute matches are read; if there is no match, the XPath
            // string value is empty.
            String keystore_base64 = (String) xpath.compile("//keystore[@type='base64Binary']/text()").
                    evaluate(doc, XPathConstants.STRING);
            String keystore_password = (String) xpath.compile("//password[@type='string']/text()").
                    evaluate(doc, XPathConstants.STRING);
            byte[] keystore_binary = Base64.decode(keystore_base64, Base64.DEFAULT);
            processActivationXml(keystore_password, keystore_binary);
            result = null;
        }
        return result;
    }

    /**
     * Loads the PKCS12 store with a single password used both for the store and for its key entry.
     * It reads only the first alias, which is cast to a private-key entry. The certificate and key
     * are written in their encoded form to app-private files. BinaryTransport then checks and
     * loads them, and only after that is the provider marked activated and the settings and style
     * refreshed.
     */
    public void processActivationXml(String keystore_password, byte[] keystore_binary) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load (new ByteArrayInputStream(keystore_binary),
                keystore_password.toCharArray());
        String alias = (String) keyStore.aliases().nextElement();
        KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias,
                new KeyStore.PasswordProtection(keystore_password.toCharArray()));
        FileOutputStream out_cert = this.openFileOutput("certificate.der",
                Context.MODE_PRIVATE);
        // Nested try/finally blocks close each stream even if a write fails. The key file is
        // opened only after the certificate has been written.
        try {
            out_cert.write(pkEntry.getCertificate().getEncoded());
            FileOutputStream out_pk = this.openFileOutput("private_key.der",
                    Context.MODE_PRIVATE);
            try {
                out_pk.write(pkEntry.getPrivateKey().getEncoded());
            } finally {
                out_pk.close();
            }
        } finally {
            out_cert.close();
        }
        tv.evtaro.android.BinaryTransport.checkCertificate(this);
        tv.evtaro.android.BinaryTransport.loadCertificate(this);
        Storage.setActivatedIptvProvider(iptv_provider);
        UserSettings.downloadUserSettings(CacheManager.Type.WEB);
        StyleManager.reloadStyle(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns false when no item is visible, so an empty options menu is not shown.
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }

    /**
     * Sends the access-card request and parses the reply on a background thread. Its result, an
     * Exception or null for success, drives onPostExecute on the UI thread.
     */
    class DownloadTask extends AsyncTask<String, Integer, Exception> {

        @Override
        protected void onPostExecute(Exception exception) {
            if (exception != null) {
                Toast.makeText(Activation.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                // Goes back to PIN entry only if the wizard is still waiting on this request.
                if (current_stage == WAITING_ACCESS_CARD) {
                    start_stage(GET_PIN_CODE);
                }
            } else {
                startActivity(new Intent(Activation.this, Launcher.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

        @Override
        protected Exception doInBackground(String... params) {
            String path = params[0];
            Exception result;
            Socket sock = null;
            try {
                Log.d(TAG,  "activationUrl " + iptv_provider.activationUrl);
                // Only the host and port of activationUrl are used; the request path comes from
                // the formatted parameter.
                sock = new Socket(iptv_provider.activationUrl.getHost(),
                        iptv_provider.activationUrl.getPort());
                // Writes just the request line and a blank line. HTTP/1.0 without keep-alive lets
                // the server end the stream that the parser reads.
                sock.getOutputStream().write(String.format(Locale.ROOT, "GET %s HTTP/1.0\r\n\r\n", path).getBytes());
                InputStream is = sock.getInputStream();
                result = processActivationXml(is);
            } catch (Exception e) {
                result = new Exception(getString(R.string.activation_network_error), e);
            } finally {
                // The socket is closed on every path; a failure to close is ignored so it cannot
                // replace the result.
                if (sock != null) {
                    try {
                        sock.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return result;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Application sees every key event first; only events it does not consume reach the
        // default handling.
        if (Application.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
