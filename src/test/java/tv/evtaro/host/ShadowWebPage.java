package tv.evtaro.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * A plain stand-in for the device's web engine, which Robolectric's WebView has not: a page loaded
 * by an http(s) URL is fetched from where its host name points (the stand-ins), its title read, and
 * the WebViewClient told the page finished, as a browser does; a page given as data finishes at once.
 * It runs no script and draws nothing.
 */
@Implements(WebView.class)
public class ShadowWebPage extends ShadowWebView {
    static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @RealObject
    WebView view;
    String title;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith("http"))
            return;
        Thread engine = new Thread(() -> {
            String page = "";
            try (InputStream in = new URL(url).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // the page can't be had: its title stays the URL, as a browser shows
            }
            Matcher m = TITLE.matcher(page);
            String found = m.find() ? m.group(1).trim() : url;
            new Handler(Looper.getMainLooper()).post(() -> {
                title = found;
                pushEntryToHistory(url); // the page goes into the back history
                WebViewClient client = getWebViewClient();
                if (client != null)
                    client.onPageFinished(view, url);
            });
        }, "web-engine");
        engine.setDaemon(true);
        engine.start();
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null)
                client.onPageFinished(view, "data:" + mimeType);
        });
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }
}
