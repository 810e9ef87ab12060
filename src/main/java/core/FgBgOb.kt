/*
 * Counts started activities: the move from 0 to 1 reports foreground and the move from 1 to 0
 * reports background, to every listener. The lifecycle callbacks are registered lazily by the
 * first addListener that can reach the Application.
 */
package core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet

/** Whether the app is in the foreground (one of its activities is started), told to listeners as it changes. */
object FgBgOb : Application.ActivityLifecycleCallbacks {
    interface Listener {
        fun onStateChanged(context: Context, foreground: Boolean) {}
        /**
         * By default this forwards to onStateChanged, so a listener may override either one.
         */
        fun onForegroundChanged(context: Context, foreground: Boolean) = onStateChanged(context, foreground)
    }

    val instance get() = this
    /**
     * A set keeps one copy of a listener that is added twice; copy-on-write lets the list change
     * while it is being iterated.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private var app: Application? = null
    private var started = 0

    fun isForeground() = started > 0

    fun addListener(listener: Listener) {
        listeners += listener
        val application = CommonEnv.getContext().applicationContext as? Application ?: return
        // A later addListener for the same Application only adds the listener, so the callbacks
        // are not registered twice and no start is counted twice.
        if (application === app) return
        app = application
        started = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    fun register(listener: Listener) = addListener(listener)

    fun unregister(listener: Listener) {
        listeners -= listener
    }

    override fun onActivityStarted(activity: Activity) {
        // A starts (0→1, reports true), B starts (1→2, silent), A stops (2→1, silent), B stops
        // (1→0, reports false).
        if (started++ == 0) listeners.forEach { it.onForegroundChanged(activity.applicationContext, true) }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) listeners.forEach { it.onForegroundChanged(activity.applicationContext, false) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
