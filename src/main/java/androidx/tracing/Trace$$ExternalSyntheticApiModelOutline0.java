/*
 * Static helpers that each construct one Android platform object or set one field, chosen by
 * overload on parameter types; none keeps state, so calls may come in any order.
 */
package androidx.tracing;

import android.media.session.MediaSessionManager;
import android.os.LocaleList;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Locale;
import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static LocaleList m(Locale[] locales) {
        return new LocaleList(locales);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Stores the caller's array reference itself, so later edits to that array show through the
     * EditorInfo.
     */
    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
