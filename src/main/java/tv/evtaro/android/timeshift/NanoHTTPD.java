package tv.evtaro.android.timeshift;

/**
 * NanoHTTPD of org.nanohttpd:nanohttpd under this package's name: Response, IHTTPSession and the
 * other member types are inherited from fi.iki.elonen.NanoHTTPD.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }
}
