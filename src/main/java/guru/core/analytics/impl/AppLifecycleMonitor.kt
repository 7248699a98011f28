/*
 * Keeps a count of started activities, once initialize registers it with the Application. It
 * reports to EventHandler when the count leaves zero and when it returns to zero, which is when
 * the app enters and leaves the foreground.
 */
package guru.core.analytics.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

/**
 * Notifies LIFECYCLE_START when the app's first activity starts and LIFECYCLE_PAUSE when its last
 * started activity stops.
 */
internal class AppLifecycleMonitor(private val context: Context) : Application.ActivityLifecycleCallbacks {

    /**
     * Activity callbacks arrive on the main thread, so this plain counter is only touched there.
     */
    private var startedActivities = 0

    fun initialize() {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 notifies; the
        // step from 1 to 2 does not.
        if (startedActivities++ == 0) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps a stop without a matching start, such as one for an activity started
        // before registration, from driving the count below zero.
        if (startedActivities > 0 && --startedActivities == 0) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
