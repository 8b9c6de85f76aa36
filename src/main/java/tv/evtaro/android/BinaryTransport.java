/*
 * Keeps one TLS connection to the middleware at Storage.middlewareUrl, authenticated with a
 * certificate and private key read from the app's private files. send and receive both call
 * checkConnection first, which builds the shared socket factory on first use, drops a closed
 * socket and reconnects. connect sends a 12-byte greeting, then the connect transaction, reads one
 * reply, and then sends a transaction carrying the MAC address. An I/O failure in send or receive
 * closes the socket so that the next call reconnects. setClientCertificate installs the same
 * static factory on HTTPS connections.
 */
package tv.evtaro.android;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import tv.evtaro.client.android.BinaryTransactionSerializer;

public class BinaryTransport {

    private static final String TAG = "Binary Transport Service";

    public static final String PRIVATE_KEY_FILENAME = "private_key.der";
    public static final String CERTIFICATE_FILENAME = "certificate.der";

    /**
     * The current connection; null means not connected, and only connect and disconnect assign it.
     */
    private SSLSocket sslSocket = null;

    /**
     * Shared by every instance and by setClientCertificate; it stays null until loadCertificate
     * succeeds.
     */
    private static SSLSocketFactory sslSocketFactory;
    /**
     * Lock held while publishing sslSocketFactory; notifyAll on it wakes any thread waiting there.
     */
    private static final Object sslSocketFactoryUpdated = new Object();

    public BinaryTransport(Context context) {
        super();
        Log.d(TAG, "constructor");
    }

    public void onDestroy() {
        disconnect();
    }

    synchronized boolean isConnected() {
        return sslSocket != null && !sslSocket.isClosed() && sslSocket.isConnected();
    }

    /**
     * Synchronized and reentrant: connect calls send and receive, whose own checkConnection calls
     * re-enter on the same thread, find sslSocket already set and do not connect again.
     */
    synchronized void checkConnection() throws IOException {
        if(sslSocketFactory == null) {
            loadCertificate(Storage.context);
        }

        // A socket that is closed or never connected is discarded so that a new one is created
        // below.
        if (sslSocket != null && (sslSocket.isClosed() || !sslSocket.isConnected())) {
            disconnect();
        }

        if (sslSocket == null) {
            try {
                connect();
            } catch (IOException e) {
                Log.d(TAG, "Can't connect to server", e);
                disconnect();
                throw e;
            }
        }
    }

    private void connect() throws IOException {
        Log.d(TAG, "try to create SSL Socket");

        long t1 = System.nanoTime();
        // Both the URL and the factory must be present; when loadCertificate has failed, the
        // factory is still null and the code stops here.
        if (Storage.middlewareUrl == null) {
            throw new IOException("Middleware url is not set!");
        }
        if (sslSocketFactory == null) {
            throw new IOException("Certificate is not loaded");
        }

        sslSocket = (SSLSocket) sslSocketFactory.createSocket(Storage.middlewareUrl.getHost(),
                Storage.middlewareUrl.getPort());
        sslSocket.setKeepAlive(true);

        long t2 = System.nanoTime();
        Log.d(TAG, String.format(Locale.ROOT, "socket connect time: %.3f sec", ((t2 - t1) / 1000000000.0)));

        // getSession completes the TLS handshake if it has not run yet; an invalid session means
        // the handshake failed.
        SSLSession session = sslSocket.getSession();
        if (!session.isValid()) {
            throw new IOException("Couldn't establish a valid SSL session");
        }

        long t3 = System.nanoTime();
        Log.d(TAG, String.format(Locale.ROOT, "ssl handshake time: %.3f sec", ((t3 - t2) / 1000000000.0)));

        Log.d(TAG, "SSL Socket created");

        // The greeting is three big-endian ints, 12 bytes in all, and its second int is its own
        // length.
        ByteBuffer buff = ByteBuffer.allocate(12);
        buff.putInt(420937730); // signature
        buff.putInt(12); // length
        buff.putInt(6553857);

        send(buff.array());

        // The reply to the connect transaction is read but not examined before the MAC address
        // transaction goes out.
        send(tv.evtaro.client.android.BinaryTransactionSerializer.connectTransaction);
        receive();

        send(BinaryTransactionSerializer.serialize(131688,
                131561, 131246,
                Collections.singletonMap(131607, Storage.getMacAddress())));
    }

    private synchronized void disconnect() {
        Log.d(TAG, "disconnect");
        try {
            if (sslSocket != null) {
                sslSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't close socket", e);
        }
        // Cleared even when close fails, so checkConnection builds a fresh socket on the next
        // call.
        sslSocket = null;
    }

    /**
     * Send the data to the middleware over the SSL socket.
     */
    public void send(byte[] data) throws IOException {
        checkConnection();
        SSLSocket socket = sslSocket;

        if (socket == null) {
            throw new IOException("No connection to middleware");
        }

        try {
            // Bytes already waiting are read as whole transactions and dropped, so a later receive
            // does not pick up an older transaction.
            while (socket.getInputStream().available() > 0) { //non getted transaction, e.g. broadcast?
                Log.d(TAG, "unexpected transaction (broadcast?)");
                receive();
            }

            socket.getOutputStream().write(data);
        } catch (IOException e) {
            disconnect();
            throw e;
        }
        Log.d(TAG, "Data Sent");
    }

    /**
     * Receive a transaction from the middleware over the SSL socket.
     */
    public byte[] receive() throws IOException {
        byte[] result = new byte[0];
        checkConnection();
        SSLSocket socket = sslSocket;

        try {
            Log.d(TAG, "start receiving");
            DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());

            Log.d(TAG, "reading transaction header");
            int transactionSignature = dataInputStream.readInt();
            if (transactionSignature != 1923698690) {
                throw new Exception("Invalid transaction");
            }
            Log.d(TAG, "got transaction header");

            int transactionLength = dataInputStream.readInt();
            // A length below 8 fails inside the try and surfaces as an IOException. The header is
            // written back big-endian into the first 8 bytes, so the result is the whole
            // transaction as BinaryTransactionParser expects; for example, length 40 reads 32
            // bytes into positions 8 to 39.
            result = new byte[transactionLength];
            dataInputStream.readFully(result, 8, result.length - 8);
            result[0] = (byte) (transactionSignature >> 24);
            result[1] = (byte) (transactionSignature >> 16);
            result[2] = (byte) (transactionSignature >> 8);
            result[3] = (byte) (transactionSignature);
            result[4] = (byte) (transactionLength >> 24);
            result[5] = (byte) (transactionLength >> 16);
            result[6] = (byte) (transactionLength >> 8);
            result[7] = (byte) (transactionLength);

            Log.d(TAG, "got transaction data");
        } catch (Exception e) {
            Log.e(TAG, "error while receiving data from server", e);
            disconnect();
            throw new IOException("error while receiving data from server", e);
        }
        return result;
    }

    /**
     * load Client certificate from internal storage
     */

    public static void loadCertificate(Context context) {
        InputStream internal_certificate = null;
        InputStream internal_private_key = null;
        try {
            long t1 = System.nanoTime();
            internal_certificate = context.openFileInput(CERTIFICATE_FILENAME);
            internal_private_key = context.openFileInput(PRIVATE_KEY_FILENAME);
            KeyManager km = new SimpleKeyManager(internal_certificate, internal_private_key);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(new KeyManager[] {km}, new TrustManager[] {new TrustAllManager()}, null);

            // Published under the lock so that threads waiting on sslSocketFactoryUpdated see the
            // new factory when they wake.
            synchronized (sslSocketFactoryUpdated) {
                sslSocketFactory = sslContext.getSocketFactory();
                sslSocketFactoryUpdated.notifyAll();
            }

            long t2 = System.nanoTime();
            Log.d(TAG, String.format(Locale.ROOT, "keystore load time: %.3f sec",
                    ((t2 - t1) / 1000000000.0)));
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "Can't load certificate", e);
        } catch (KeyManagementException e) {
            Log.d(TAG, "Can't load certificate", e);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Can't load certificate", e);
        } finally {
            // Both streams are closed whether or not loading succeeded, and close errors are
            // ignored.
            if (internal_certificate != null) {
                try {
                    internal_certificate.close();
                } catch (IOException e) {
                    // no matter
                }
            }
            if (internal_private_key != null) {
                try {
                    internal_private_key.close();
                } catch (IOException e) {
                    // no matter
                }
            }
        }
    }

    public static SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * Throws if either file cannot be opened or the certificate file does not parse as X.509. A
     * certificate outside its validity period only logs a warning.
     */
    public static void checkCertificate(Context context) throws Exception {
        InputStream internal_certificate = null;
        InputStream internal_private_key = null;
        try {

            try {
                internal_certificate = context.openFileInput(CERTIFICATE_FILENAME);
                internal_private_key = context.openFileInput(PRIVATE_KEY_FILENAME);
            } catch (Exception e) {
                throw new Exception("Certificate not found", e);
            }

            Collection<? extends Certificate>
                    certificates = CertificateFactory.getInstance("X.509").generateCertificates(
                    internal_certificate);
            X509Certificate[] certificateChain = certificates.toArray(new X509Certificate[0]);
            for (X509Certificate cert : certificateChain) {
                try {
                    cert.checkValidity();
                } catch (Exception e) {
                    Log.w(TAG, "Certificate is not valid at current time", e);
                }
            }

        } finally {
            if (internal_certificate != null) {
                internal_certificate.close();
            }
            if (internal_private_key != null) {
                internal_private_key.close();
            }
        }
    }

    /**
     * set SSL certificate to Https request
     */
    public static void setClientCertificate(HttpsURLConnection connection) {
        if(getSslSocketFactory() == null) {
            loadCertificate(Storage.context);
        }

        // Polls up to 10 times at 500 ms, about 5 seconds, for another thread to set the factory,
        // then gives up with a RuntimeException.
        for (int idx = 0; idx < 10 && getSslSocketFactory() == null; idx++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(getSslSocketFactory() == null) {
            throw new RuntimeException("Cant'load certificate");
        }

        connection.setSSLSocketFactory(getSslSocketFactory());
        // The verifier returns true for every host name and session.
        connection.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String string, SSLSession ssls) {
                return true;
            }
        });
    }
}
