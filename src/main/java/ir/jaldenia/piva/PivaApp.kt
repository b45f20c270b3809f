/*
 * Holds the process-wide application object. onCreate publishes it through instance, creates the
 * notification channels and registers lifecycle callbacks that count started activities. Any code
 * can then read inForeground from that count.
 */
package ir.jaldenia.piva

import android.app.Activity
import android.app.Application
import android.os.Bundle
import ir.jaldenia.piva.call.Notifications

class PivaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // This is assigned before anything else, so code that reads PivaApp.instance later finds
        // it set. Prefs reads it on every access.
        instance = this
        Notifications.createChannels(this)
        // Counts the started activities, so inForeground is true while one of them is visible.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { started++ }
            // When one activity opens another, the new one starts before the old one stops, so the
            // count stays above zero across the switch.
            override fun onActivityStopped(activity: Activity) { started-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        lateinit var instance: PivaApp
            private set

        @Volatile private var started = 0

        /** True while one of the app's activities is started. */
        val inForeground: Boolean get() = started > 0
    }
}
