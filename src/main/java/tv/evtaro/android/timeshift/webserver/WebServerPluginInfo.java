/*
 * Maps each supported MIME type to its plugin and its index file names.
 */
package tv.evtaro.android.timeshift.webserver;

public interface WebServerPluginInfo {
    String[] getMimeTypes();

    String[] getIndexFilesForMimeType(String mimeType);

    WebServerPlugin getWebServerPlugin(String mimeType);
}
