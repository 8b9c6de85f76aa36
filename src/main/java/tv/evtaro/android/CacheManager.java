/*
 * Serves URL content from bundled assets, from files in the app cache directory named by the URL's
 * MD5 hex digest, or from the network. init must run before anything else, because it sets the
 * cache directory, asset manager and digester that the other methods read. getInputStream
 * downloads a URL fully into memory, writes the bytes to its cache file and returns them from
 * memory. The shared currentDownloadUrls set, also used as the wait/notify monitor, makes callers
 * asking for a URL that is already being downloaded wait and then read the file that download
 * wrote.
 */
package tv.evtaro.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class CacheManager {

    private static final String TAG = "CacheManager";
    static final String ASSET_URL_PREFIX = "asset://";
    /**
     * Ends with "/" after init, so getCacheFile can append the digest directly.
     */
    static String cache_dir = null;
    static AssetManager assetManager;
    /**
     * Shared by all callers, so getMD5Digest locks on it; it stays null until init runs, and also
     * stays null if MD5 is unavailable.
     */
    static MessageDigest digester = null;
    /**
     * URLs with a download in progress; also the lock and wait/notify monitor that coordinates
     * downloaders and waiters.
     */
    static Set<String> currentDownloadUrls = new HashSet<String>();

    public static synchronized void init(Context context) {
        cache_dir = context.getCacheDir().getAbsolutePath() + "/";
        assetManager = context.getAssets();
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(TAG, "No MD5 digest", e);
        }
    }

    public static String toHex(byte[] bytes) {
        // Signum 1 keeps the value non-negative, and the width of twice the byte count keeps
        // leading zeros, e.g. {0x00, 0x0f} formats with "%04x" as "000f".
        BigInteger bi = new BigInteger(1, bytes);
        return String.format(Locale.ROOT, "%0" + (bytes.length << 1) + "x", bi);
    }

    public static String getMD5Digest(String string) {
        synchronized (digester) {
            // Uses the platform default charset; digest() also resets the digester for the next
            // caller.
            return toHex(digester.digest(string.getBytes()));
        }
    }

    /**
     * Copies stream into the file at path cache_name and closes both streams; returns true only
     * after a complete copy, otherwise false. The closes in finally cover the failure path.
     */
    public synchronized static boolean cacheStream(InputStream stream, String cache_name) {
        boolean result = false;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(cache_name);
            int length;
            byte[] buffer = new byte[1024];
            while ((length = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            stream.close();
            return true;
        } catch (IOException e) {
            Log.d(TAG, "Exception in cacheStream", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.d(TAG, "Can't close cache file", e);
                }
            }
            try {
                stream.close();
            } catch (IOException e) {
                Log.d(TAG, "Can't close source stream", e);
            }
        }
        return result;
    }

    public static String getCacheFile(String url) {
        // Yields a file path such as cache_dir followed by 32 hex characters.
        return cache_dir + getMD5Digest(url);
    }

    public static boolean isAssetsUrl(String url) {
        return url.startsWith(ASSET_URL_PREFIX);
    }

    /**
     * Asset URLs ignore type and the cache. CACHE only opens the file and throws if it is absent.
     * CACHE_OR_WEB waits for any running download of url, returns the cached file if it opens, and
     * otherwise falls through to the WEB path. WEB downloads unless another thread is already
     * downloading url. Returns null when the download fails.
     */
    public static InputStream getInputStream(String url, Type type, String cache_file_name) throws IOException {
        InputStream inputStream = null;
        URLConnection uc = null;
        FileOutputStream os = null;
        if (isAssetsUrl(url)) {
            String assetUrl = url.substring(ASSET_URL_PREFIX.length());
            inputStream = assetManager.open(assetUrl);
        } else {
            if (type == Type.CACHE) {
                inputStream = new FileInputStream(cache_file_name);
            } else {
                if (type == Type.CACHE_OR_WEB) {
                    synchronized (currentDownloadUrls) {
                        waitForDownload(url);
                        try {
                            return new FileInputStream(cache_file_name);
                        } catch (IOException e) {
                            // no cached copy, fall back to downloading
                        }
                    }
                }
                // Checking and adding under one lock lets only one thread start a download per
                // URL.
                synchronized (currentDownloadUrls) {
                    if (currentDownloadUrls.contains(url)) {
                        // another thread is downloading this url; wait and use its cache file
                        waitForDownload(url);
                        // If that other download failed and left no file, this constructor throws
                        // FileNotFoundException to the caller.
                        inputStream = new FileInputStream(cache_file_name);
                    } else {
                        currentDownloadUrls.add(url);
                    }
                }

                if (inputStream == null) {
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    InputStream webStream = null;
                    try {
                        uc = new URL(url).openConnection();
                        uc.setRequestProperty("Cookie", "lang=" + Application.getCurrentLanguage());

                        if (uc instanceof HttpsURLConnection) {
                            try {
                                // Any failure here becomes an IOException, which the catch below
                                // turns into a null result.
                                BinaryTransport.setClientCertificate((HttpsURLConnection) uc);
                            } catch (Exception e) {
                                throw new IOException("can't set certificate for https");
                            }
                        }
                        uc.setConnectTimeout(5000);
                        uc.setReadTimeout(5000);
                        webStream = uc.getInputStream();
                        int i = 0;
                        byte[] buffer = new byte[4096];
                        // The whole body is buffered before anything is written, so a read failure
                        // never leaves a partial cache file.
                        while ((i = webStream.read(buffer)) != -1) {
                            outStream.write(buffer, 0, i);
                        }

                        byte[] data = outStream.toByteArray();
                        File cacheFile = new File(cache_file_name);
                        if (cacheFile.canRead()) {
                            cacheFile.delete();
                        }

                        try {
                            os = new FileOutputStream(cache_file_name);
                            os.write(data);
                        } catch (Exception e) {
                            Log.d(TAG, "Can't save cache file", e);
                            cacheFile.delete();
                        }

                        inputStream = new ByteArrayInputStream(data);

                    } catch (FileNotFoundException e) {
                        inputStream = null;
                        Log.d(TAG, "Can't load url(404): " + url);
                    } catch (IOException e) {
                        inputStream = null;
                        Log.d(TAG, "Can't load url: " + url, e);
                    } finally {
                        // Done in finally so waiters in waitForDownload are released even when the
                        // download fails.
                        synchronized (currentDownloadUrls) {
                            currentDownloadUrls.remove(url);
                            currentDownloadUrls.notifyAll();
                        }
                        if (os != null) {
                            // An IOException from these closes propagates out of the method.
                            os.close();
                        }
                        if (webStream != null) {
                            webStream.close();
                        }
                        if (uc instanceof HttpURLConnection) {
                            ((HttpURLConnection) uc).disconnect();
                        }
                    }
                }
            }
        }
        return inputStream;
    }

    /**
     * Waits until no other thread downloads url. The caller holds currentDownloadUrls.
     */
    private static void waitForDownload(String url) {
        while (currentDownloadUrls.contains(url)) {
            try {
                // wait() releases the monitor so the downloader can reach its finally block; the
                // loop re-checks because notifyAll wakes waiters for every URL. An interrupt is
                // logged and waiting continues.
                currentDownloadUrls.wait();
            } catch (InterruptedException e) {
                Log.w(TAG, "thread interrupted", e);
            }
        }
    }

    public static InputStream getInputStream(String url, CacheManager.Type type) throws IOException {
        return getInputStream(url, type, getCacheFile(url));
    }

    public static InputStream getLocalizedInputStream(String url, CacheManager.Type type) throws IOException {
        if (isAssetsUrl(url)) {
            String assetUrl = url.substring(ASSET_URL_PREFIX.length());
            return assetManager.open(assetUrl);
        }

        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("lang", Application.getCurrentLanguage());
        url = builder.toString();
        return getInputStream(url, type);
    }

    /**
     * WEB downloads, CACHE reads only the cache file, and CACHE_OR_WEB prefers the cache file and
     * downloads when it is missing.
     */
    enum Type {
        WEB,
        CACHE,
        CACHE_OR_WEB
    }
}
