/*
 * Tracks content-watching sessions either by forwarding each start, update or stop to Storage
 * (server mode, the default) or by keeping them in an in-memory list (local mode). In local mode
 * at most one session may be open at a time, an update refreshes its position and timestamp, and a
 * stop removes it by id. A task that reposts itself on a static Handler drops any session not
 * refreshed within SESSION_LIFETIME, checking once a second. init must run first: it stores the
 * Context used for error text and starts that task.
 */
package tv.evtaro.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import tv.evtaro.client.android.R;

public class SessionManager {

    private static final String TAG = "SessionManager";

    enum Mode {
        MODE_LOCAL,
        MODE_SERVER
    }

    public static Context context;
    public static Mode mode = Mode.MODE_SERVER;
    public static List<Session> currentSessions = new ArrayList<>();
    /**
     * Two minutes in milliseconds, 120000; a session expires once this much time passes after its
     * last START or UPDATE.
     */
    public static int SESSION_LIFETIME = 2 * 60 * 1000;

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that first loads
     * this class.
     */
    static Handler handler = new Handler();
    static Runnable lastUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            Iterator<Session> iterator = currentSessions.iterator();
            while (iterator.hasNext()) {
                Session session = iterator.next();
                // Example: lastUpdate 10000 with the 120000 lifetime gives removal on the first
                // pass where now is at least 130000.
                if (session.lastUpdate + SESSION_LIFETIME <= now) {
                    iterator.remove();
                    Log.d(TAG, "lastUpdateRunnable currentSessions.remove() id="
                        + session.id);
                }
            }
            // Clearing pending copies before reposting leaves at most one scheduled run after each
            // pass, even if init posted the task more than once.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }
    };

    public static void init(Context context) {
        SessionManager.context = context;
        handler.post(lastUpdateRunnable);
    }

    public static void contentWatching(final Storage.ContentWatchingAction action,
                                       final String mediaContentCode,
                                       final Storage.ServiceType serviceType,
                                       final int position,
                                       final String id,
                                       final Storage.CompletionListener completionListener) {

        Log.d(TAG, "contentWatching action=" + action
                + ", mediaContentCode=" + mediaContentCode
                + ", serviceType=" + serviceType
                + ", position=" + position
                + ", id=" + id);

        if (mode == Mode.MODE_SERVER) {
            Storage.contentWatching(action,
                    mediaContentCode,
                    serviceType,
                    position,
                    id,
                    completionListener);

        } else if (mode == Mode.MODE_LOCAL) {
            Session session = new Session();
            session.action = action;
            session.mediaContentCode = mediaContentCode;
            session.serviceType = serviceType;
            session.position = position;
            session.id = id;
            session.lastUpdate = System.currentTimeMillis();
            // START is refused when any session is already listed, whatever its id; the listener
            // then gets onError and never onSuccess.
            if (session.action == Storage.ContentWatchingAction.START) {
                if (!currentSessions.isEmpty()) {
                    Log.d(TAG, "contentWatching error_session_limit"
                            + " currentSessions.size()=" + currentSessions.size());
                    completionListener.onError(context.getString(R.string.error_session_limit));
                    return;
                }
                currentSessions.add(session);
            } else if (session.action == Storage.ContentWatchingAction.UPDATE) {
                // An UPDATE whose id matches no listed session changes nothing yet still reports
                // success below.
                for (Session currentSession : currentSessions) {
                    if (session.equals(currentSession)) {
                        currentSession.lastUpdate = session.lastUpdate;
                        currentSession.position = session.position;
                        break;
                    }
                }
            } else if (session.action == Storage.ContentWatchingAction.STOP) {
                // Removal relies on Session.equals, so only the id matters and a null id removes
                // nothing.
                currentSessions.remove(session);
            }
            completionListener.onSuccess();
        }
    }

    public static class Session {
        String id;
        Storage.ContentWatchingAction action;
        String mediaContentCode;
        Storage.ServiceType serviceType;
        int position;
        Long lastUpdate;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Session session = (Session) o;
            // Two distinct sessions are equal only when both ids are non-null and equal; action,
            // position and timestamps are ignored.
            return id != null && session.id != null && id.equals(session.id);
        }

        @Override
        public int hashCode() {
            // Hashes the id alone to stay consistent with equals.
            return Objects.hash(id);
        }
    }
}
