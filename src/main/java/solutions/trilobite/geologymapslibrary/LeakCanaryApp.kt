/*
 * Application class that installs Timber's debug logging tree at start-up and holds one
 * process-wide switch for the data layers.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Application

import timber.log.Timber

class LeakCanaryApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }

    companion object {
        // The downloads list shows the "data layers" (GeoJSON) entries only when this is set.
        var enableGeojson = true
    }
}
