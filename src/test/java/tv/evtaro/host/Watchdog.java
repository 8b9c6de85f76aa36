package tv.evtaro.host;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Ends a test JVM whose test has run for 10 minutes (the longest takes 3), printing where its
 * threads are: a test that waits for ever would otherwise hold the run until CI's time is up, with
 * only the stand-in's log to show for it. Surefire's listener (pom.xml). The start (Start) is the
 * program, not a test: it runs as long as its keys and waits take, unwatched.
 */
public class Watchdog extends RunListener {
    static final long LIMIT = 10 * 60_000;
    private final Timer timer = new Timer("watchdog", true);
    private TimerTask task;

    @Override
    public synchronized void testStarted(Description description) {
        task = null;
        if (Start.class.getName().equals(description.getClassName()))
            return;
        task = new TimerTask() {
            @Override
            public void run() {
                System.out.println("[watchdog] " + description.getDisplayName() + " still runs after " + LIMIT / 60_000 + " min");
                // the app's threads, their tops; last the test's thread, whole (one snapshot for both)
                Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
                for (boolean test : new boolean[] {false, true})
                    for (Map.Entry<Thread, StackTraceElement[]> thread : threads.entrySet()) {
                        StackTraceElement[] frames = thread.getValue();
                        boolean app = false, ofTest = false;
                        for (StackTraceElement frame : frames) {
                            app |= frame.getClassName().startsWith("tv.evtaro.");
                            ofTest |= frame.getClassName().startsWith("tv.evtaro.") && frame.getClassName().endsWith("Test");
                        }
                        if (!app || ofTest != test || thread.getKey() == Thread.currentThread())
                            continue;
                        System.out.println("[watchdog] " + thread.getKey().getName() + " " + thread.getKey().getState());
                        for (int i = 0; i < frames.length && i < (test ? 60 : 12); i++)
                            System.out.println("[watchdog]     at " + frames[i]);
                    }
                System.out.flush();
                try {
                    Thread.sleep(3000); // surefire passes the lines on
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Runtime.getRuntime().halt(1);
            }
        };
        timer.schedule(task, LIMIT);
    }

    @Override
    public synchronized void testFinished(Description description) {
        if (task != null)
            task.cancel();
    }
}
