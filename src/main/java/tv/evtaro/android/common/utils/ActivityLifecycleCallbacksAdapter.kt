/*
 * Gives empty bodies to the seven activity callbacks shown, so an instance registered with
 * Application.registerActivityLifecycleCallbacks does nothing until a subclass overrides one. The
 * class is open and overrides stay open, so a subclass may override any of them and must implement
 * none.
 */
package tv.evtaro.android.common.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Empty Application.ActivityLifecycleCallbacks, so a subclass overrides only the callbacks it
 * needs (AudioStreamHandler uses onActivityCreated).
 */
open class ActivityLifecycleCallbacksAdapter : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
