/*
 * Contract for a NanoHTTPD file-serving plugin: setup from a parameter map, a URI check against a
 * root directory, and building the response.
 */
package tv.evtaro.android.timeshift.webserver;

import java.io.File;
import java.util.Map;

import tv.evtaro.android.timeshift.NanoHTTPD;

public interface WebServerPlugin {
    void initialize(Map<String, String> parms);

    NanoHTTPD.Response serveFile(String uri, Map<String, String> headers,
            NanoHTTPD.IHTTPSession session, File file, String mimeType);

    boolean canServeUri(String uri, File rootDir);
}
