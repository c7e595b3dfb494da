package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import timber.log.Timber

/**
 * Foreground service that listens to the GPS provider and broadcasts only the fixes that
 * isBetterLocation accepts.
 */
class ServiceGetGpsCoords: Service() {
    private val mBinder = LocalBinder()

    private var locationManager: LocationManager? = null
    private var listener: MyLocationListener? = null
    private var prevBestLocation: Location? = null
    private var intent: Intent? = null
    val CHANNEL_ID = "GetGpsCoordsServiceChannel"

    inner class LocalBinder : Binder() {
        internal val service: ServiceGetGpsCoords
            get() = this@ServiceGetGpsCoords
    }

    inner class MyLocationListener : LocationListener {
        override fun onLocationChanged(loc: Location) {
            Timber.v("onLocationChanged()")
            if (isBetterLocation(loc)) {
                // The same Intent is reused for every broadcast, so each fix overwrites the
                // previous extras.
                intent!!.setAction(MyUtils.getAppString(applicationContext,"action_trail_coord"))
                intent!!.putExtra("Latitude", loc.latitude)
                intent!!.putExtra("Longitude", loc.longitude)
                intent!!.putExtra("Speed", loc.speed)
                intent!!.putExtra("Accuracy", loc.accuracy)
                intent!!.putExtra("Provider", loc.provider)
                // 999f marks a fix with no bearing; TalkGeology checks for this exact value before
                // it shifts the point ahead.
                intent!!.putExtra("Bearing",(if (loc.hasBearing()) loc.bearing else 999f))
                sendBroadcast(intent!!)
            }
        }

        override fun onProviderDisabled(provider: String) {
            Timber.v("$provider disabled!")
        }

        override fun onProviderEnabled(provider: String) {
            Timber.v("$provider enabled again.")
        }

        /**
         * Deprecated callback, left empty.
         */
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }

    override fun onCreate() {
        super.onCreate()
        // Created first because both the listener and onDestroy dereference it with !!.
        intent = Intent()
        Timber.v("onCreate()")
        createNotificationChannel()
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pending = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val notificationSmallIcon = if (MainActivity.country == Country.canada) R.mipmap.trilobite_can else R.mipmap.trilobite_aus
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(MyUtils.getAppString(applicationContext,"app_name"))
            .setContentText("GPS tracking enabled")
            .setSmallIcon(notificationSmallIcon)
            .setContentIntent(pending).build()
        // Must run soon after the service starts in the foreground, or the system may stop it.
        this.startForeground(MainActivity.NOTIFY_GPS, notification)
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "GetGpsCoords Service"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Timber.v("onStartCommand()")
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A second start (or a redelivered intent) keeps the one listener, so onDestroy removes it
        if (listener == null) listener = MyLocationListener()
        val minTime = 5000 // ms
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            // Updates come at most every 5000 ms and 1 m. If fine location is not granted, nothing
            // is requested and no fixes are broadcast.
            locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime.toLong(), 1f, listener!!)
        // Service Killed
        // But System Restart When Resources Will Available
        return Service.START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.v("onDestroy()")
        // Reuses the fix Intent, so this end broadcast still carries the extras of the last
        // accepted fix.
        intent!!.setAction(MyUtils.getAppString(applicationContext,"action_trail_end"))
        sendBroadcast(intent!!)
        // locationManager is set only in onStartCommand; if that never ran, there are no updates
        // to remove.
        if (locationManager != null) { locationManager!!.removeUpdates(listener!!) }
    }

    /** Determines whether one Location reading is better than the current Location fix   */
    protected fun isBetterLocation(location: Location): Boolean {
        if (prevBestLocation == null) { // A new location is always better than no location
            prevBestLocation = location
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - prevBestLocation!!.time
        // TWO_MINUTES is 120000 ms. A fix 130000 ms newer is accepted whatever its accuracy.
        val isSignificantlyNewer = timeDelta > TWO_MINUTES
        val isSignificantlyOlder = timeDelta < -TWO_MINUTES
        val isNewer = timeDelta > 0

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            prevBestLocation = location
            return true
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = (location.accuracy - prevBestLocation!!.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        // A newer fix from the same provider is still taken unless it is more than 200 m worse.
        val isSignificantlyLessAccurate = accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = isSameProvider(location.provider, prevBestLocation!!.provider)

        if (isMoreAccurate) {
            prevBestLocation = location
            return true
        } else if (isNewer && !isLessAccurate) {
            prevBestLocation = location
            return true
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            prevBestLocation = location
            return true
        }
        // Rejected fixes leave prevBestLocation unchanged, so later fixes are compared with the
        // last accepted one.
        return false
    }

    /** Checks whether two providers are the same   */
    private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
        // Two null providers count as the same provider.
        return if (provider1 == null) {
            provider2 == null
        } else provider1 == provider2
    }

    companion object {
        private const val TAG = "ServiceGetGpsCoords"
        // GPS constants
        private const val TWO_MINUTES = 1000 * 60 * 2
    }
}
