package tv.evtaro.host;

/** Starts the stand-ins of stubs/ once per JVM. */
public class Stubs {
    public static synchronized void start() {
    }
}
