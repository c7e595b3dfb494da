/*
 * Gives the Robolectric tests one place to reset the app's process-wide state and to drive its
 * screens. reset has to run before each test, because the fields it clears live in companion
 * objects and static caches that survive from one test to the next in the same process. The other
 * helpers start activities, copy data files into the app's folders and run the main looper. A test
 * therefore waits for background work by polling a condition with waitFor, not by sleeping for a
 * fixed time.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import org.robolectric.RuntimeEnvironment

import androidx.core.content.FileProvider

import com.android.billingclient.api.BillingClient
import com.github.rtoshiro.secure.SecureSharedPreferences
import com.google.android.gms.maps.GoogleMap

import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

import java.io.File

import stubserver.MapsServer

// Shared steps of the tests: the app's state lives in companion objects, which outlast one test.
object AppTestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Returns every piece of shared state to its empty value (empty collections, null references,
     * empty strings, false flags), so no test sees trails, layers, purchases or subscription lists
     * left by an earlier one.
     */
    fun reset() {
        MapsServer.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        BillingClient.clearPurchasesForTest()
        with(MainActivity) {
            trails.clear(); locations.clear(); locnMarkers.clear(); geojsonPlots.clear()
            currentTrail = null; tappedTrail = null; tappedLocn = null; sqliteTrails = null
            mapFileName = ""; transparency = ""; geojsonFilename = ""; geojsonInMapView = false
            filesChanged = false; layerDeleted = false; autoCenter = false
            geojsonTitleMustache = ""; geojsonHtmlMustache = ""
        }
        ImportActivity.updatedTrailsDB = false
        SubscrSimpleActivity.subscriptions = emptyList()
        SubscrSimpleActivity.mappings = emptyMap()
        SubscrSimpleActivity.titles = emptyMap()
        SQLitePhotos().close()
        // The photos database is copied once a process; a new test has a new external cache.
        SQLitePhotos::class.java.getDeclaredField("cacheFile").apply { isAccessible = true }.set(null, null)
        MyUtils.mapDirs = null
        // FileProvider keeps the folders of the first test that used it; each test has new ones
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // the unit spoken last is kept for the process
        TalkGeology::class.java.getDeclaredField("geology").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Opens the same preferences store the app reads and writes, which lets tests set
     * disclaimer.accepted before a screen starts and check saved_mbtiles after a download.
     */
    fun prefs() = SecureSharedPreferences(context, "test")

    // Runs the main looper until the condition holds (background loaders post their results).
    fun waitFor(what: String, condition: () -> Boolean) {
        // Allows ten seconds in all. Each round runs the main looper first, so results posted by
        // background threads are handled before the condition is checked. It then sleeps 20 ms to
        // give those threads time to run.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Fails with the given name only once the deadline has passed and the condition still
            // does not hold.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The message of the dialog shown last (AppCompat's or the platform's).
    fun dialogText(): String =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    // Copies a map or GeoJSON file of the stub maps server's data into the app's folder.
    fun install(path: String, folder: String = "maps_folder"): File {
        // Takes the folder name from the string resource named by folder (maps_folder or
        // features_folder), so files land where the app itself looks for them.
        val res = context.resources.getIdentifier(folder, "string", context.packageName)
        val dir = MyUtils.getAppFolder(context.getString(res), context)!!
        dir.mkdirs()
        val target = File(dir, File(path).name)
        // Overwrites any earlier copy. The source path is relative to the working directory of the
        // test run.
        File("stubs/server/data/$path").copyTo(target, true)
        return target
    }

    // The map screen, past the disclaimer, with the map ready.
    fun startMain(acceptDisclaimer: Boolean = true): ActivityController<MainActivity> {
        // Uses commit rather than apply so the flag is written before the activity's creation
        // reads it.
        if (acceptDisclaimer) prefs().edit().putBoolean("disclaimer.accepted", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        // When the disclaimer is left for the user, nothing waits for the map, so mMap may still
        // be null.
        if (acceptDisclaimer) waitFor("map") { controller.get().mMap != null }
        return controller
    }

    /**
     * Drains the queue of started-activity intents in start order and stops at the first null.
     * Each intent is returned only once, so a later call sees only activities started since.
     */
    fun startedActivities(activity: Activity): List<Intent> =
        generateSequence { shadowOf(activity.application).nextStartedActivity }.toList()

    fun map(activity: MainActivity): GoogleMap = activity.mMap!!

    fun <T : View> Activity.view(id: Int): T = findViewById(id)
}
