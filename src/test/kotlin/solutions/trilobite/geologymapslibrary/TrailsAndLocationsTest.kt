/*
 * Tests GPS trails and marked locations end to end. It covers the trail service's choice of which
 * fixes to broadcast; the static MainActivity.trails, locations and currentTrail lists; the
 * polylines and markers drawn from them; and the TrailOrLocationActivity manage screen that edits,
 * deletes and shares them. Records enter through SQLiteTrails before MainActivity starts, are read
 * back through MainActivity.sqliteTrails, and are reloaded when the main screen is made again. A
 * manage screen is built from the intent MainActivity starts for a result and is closed by
 * leave(), which finishes it and hands MainActivity a RESULT_OK; the assertions on lists, database
 * and map come only after that.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.util.Locale

import solutions.trilobite.geologymapslibrary.AppTestSupport.context
import solutions.trilobite.geologymapslibrary.AppTestSupport.dialogText
import solutions.trilobite.geologymapslibrary.AppTestSupport.idle
import solutions.trilobite.geologymapslibrary.AppTestSupport.map
import solutions.trilobite.geologymapslibrary.AppTestSupport.startMain
import solutions.trilobite.geologymapslibrary.AppTestSupport.view

@RunWith(RobolectricTestRunner::class)
class TrailsAndLocationsTest {
    /**
     * Three points, each 0.001° further south and east. startOverSydney saves them as trail 11
     * with speeds 1, 1 and 20.
     */
    private val ridge = listOf(LatLng(-33.85, 151.2), LatLng(-33.851, 151.201), LatLng(-33.852, 151.202))
    /**
     * Location 21 sits here, and the search text in the delete test names the same point to make a
     * duplicate.
     */
    private val quarry = LatLng(-33.86, 151.18)
    /**
     * About 1.4° south and 2° west of the ridge, outside the camera view that startOverSydney
     * sets, so shares and deletes of what is in view leave trail 12 and location 22 alone.
     */
    private val far = LatLng(-35.28, 149.13)

    @Before
    fun setUp() {
        AppTestSupport.reset()
    }

    private fun gps(activity: Activity): LocationManager {
        // The permission is granted and the GPS provider enabled before anything listens. The
        // manager is returned so tests can push fixes with simulateLocation.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return activity.getSystemService(LocationManager::class.java).also {
            shadowOf(it).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
    }

    /**
     * Both clocks come from the same seconds, so they agree: seconds = 10 gives 10000 ms and 10^10
     * ns. No bearing is ever set on these fixes.
     */
    private fun fix(ll: LatLng, speed: Float, seconds: Int, accuracy: Float = 5f, provider: String = LocationManager.GPS_PROVIDER) =
        Location(provider).apply {
            latitude = ll.latitude; longitude = ll.longitude; this.speed = speed; this.accuracy = accuracy; time = seconds * 1000L
            elapsedRealtimeNanos = seconds * 1_000_000_000L
        }

    // Trails and locations saved by an earlier run of the app; the next start reads them.
    private fun saved(block: SQLiteTrails.() -> Unit) = SQLiteTrails().run {
        initialiseDatabase(context, true)
        block()
        close()
    }

    private fun savedInSqlite(): Pair<List<TrailGPS>, List<LocationGPS>> {
        val trails = mutableListOf<TrailGPS>()
        val locations = mutableListOf<LocationGPS>()
        // The !! throws unless MainActivity.sqliteTrails is set, so this is called after
        // startMain; passing 0 and Int.MAX_VALUE as the bounds leaves no record out.
        MainActivity.sqliteTrails!!.readTrails(trails, 0, Int.MAX_VALUE)
        MainActivity.sqliteTrails!!.readLocations(locations, 0, Int.MAX_VALUE)
        return Pair(trails, locations)
    }

    // The map screen over Sydney with the ridge trail (walk, walk, drive), the quarry location and, out of view, a far trail and location.
    private fun startOverSydney(): MainActivity {
        saved {
            // The quotes in the title test escaping: the CSV writes them as single quotes and the
            // KML as &quot;. Colours are stored as six hex digits with no prefix.
            writeEntireTrail(11, "Ridge \"walk\"", "", ridge.zip(listOf(1f, 1f, 20f)) { ll, s -> GpsCoordSerial(ll, s) })
            writeEntireTrail(12, "Far trail", "", listOf(GpsCoordSerial(far, 1f), GpsCoordSerial(LatLng(-35.29, 149.14), 1f)))
            writeLocationRecord(21, "Quarry", "Sandstone", "0066FF", quarry)
            writeLocationRecord(22, "Far point", "", "0066FF", far)
        }
        val main = startMain().get()
        // The camera is centred between the quarry and the ridge at zoom 12, so both are in view
        // and the far records are not.
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-33.855, 151.19), 12f))
        return main
    }

    /**
     * Robolectric records the activity that MainActivity starts for a result but does not launch
     * it, so the manage screen is built from that intent.
     */
    private fun manage(main: MainActivity): ActivityController<TrailOrLocationActivity> =
        Robolectric.buildActivity(TrailOrLocationActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()

    private fun openTrail(main: MainActivity) = manage(main.also {
        // The ridge's line is found by its tag, which is the trail object with id 11 itself; first
        // throws if that line is not drawn.
        map(it).performPolylineClick(map(it).polylines.first { line -> line.tag == MainActivity.trails.first { t -> t.id == 11 } })
    })

    private fun openLocation(main: MainActivity, id: Int) = manage(main.also {
        // A marker's tag is its LocationGPS, and the screen is opened through the info window
        // click rather than the marker click.
        map(it).performInfoWindowClick(map(it).markers.first { m -> (m.tag as? LocationGPS)?.id == id })
    })

    // Leaving the manage screen: MainActivity gets the result and plots again.
    private fun leave(main: MainActivity, screen: ActivityController<TrailOrLocationActivity>) {
        // The manage screen goes through pause, stop and destroy before the result arrives, so
        // whatever it does while leaving is done before MainActivity plots again. The result data
        // is an empty Intent.
        screen.pause().stop().destroy()
        shadowOf(main).receiveResult(Intent(main, TrailOrLocationActivity::class.java), Activity.RESULT_OK, Intent())
    }

    @Test
    fun markingTheGpsLocationOpensItsScreenThenSavesAndPlotsIt() {
        val main = startMain().get()
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(quarry, 12f))
        // Speed 0 at t = 1 s: a stationary fix on the quarry.
        shadowOf(gps(main)).simulateLocation(fix(quarry, 0f, 1))
        // Marking asks first, and the positive button of the dialog that opens confirms it.
        main.view<View>(R.id.btnLocation).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(TrailOrLocationActivity::class.java.name, intent.component!!.className)
        // isNew with index 0: the new location is already at position 0 of MainActivity.locations
        // before its screen opens, though it is not yet written to the database.
        assertTrue(intent.getBooleanExtra("isNew", false))
        assertEquals(0, intent.getIntExtra("index", -1))
        val location = MainActivity.locations.single()
        assertEquals(quarry, location.coord)

        val screen = Robolectric.buildActivity(TrailOrLocationActivity::class.java, intent).setup()
        screen.get().view<EditText>(R.id.editTrailTitle).setText("Quarry gate")
        leave(main, screen)
        val saved = savedInSqlite().second.single()
        // The saved colour is SQLiteTrails.defaultColour without its first character, which is the
        // form that hexColour holds.
        assertEquals(listOf(location.id, "Quarry gate", SQLiteTrails.defaultColour.substring(1)), listOf(saved.id, saved.title, saved.hexColour))
        // The marker's tag is the very object in MainActivity.locations, as === checks.
        assertEquals(quarry, map(main).markers.single { it.tag === location }.position)

        // deleting all in view from a new location's screen: the new one was never written, the saved one is deleted
        main.view<View>(R.id.btnLocation).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val second = manage(main)
        second.get().view<View>(R.id.btnTrailsDelete).performClick()
        // Delete asks for confirmation, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        leave(main, second)
        assertTrue(MainActivity.locations.isEmpty())
        assertTrue(savedInSqlite().second.isEmpty())
    }

    @Test
    fun aRecordedTrailIsDrawnBySpeedSavedWhenStoppedAndReadBackAtTheNextStart() {
        val main = startMain().get()
        val manager = gps(main)
        // showTrail starts the service, which is built from the started intent and must run in the
        // foreground with a notification.
        main.view<View>(R.id.showTrail).performClick()
        val service = Robolectric.buildService(ServiceGetGpsCoords::class.java, shadowOf(main.application).nextStartedService)
            .create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // each broadcast is delivered before the next fix (the service reuses its intent; Android copies it when sent)
        ridge.zip(listOf(1f, 1f, 20f)).forEachIndexed { i, (ll, speed) -> shadowOf(manager).simulateLocation(fix(ll, speed, 10 * i)); idle() }
        val trail = MainActivity.currentTrail!!
        assertEquals(ridge, trail.coords)
        // The stretch from 1 to 20 m/s crosses the colour cutoff, so the slow part is drawn green
        // and the fast part magenta, as two lines.
        assertEquals(listOf(Color.GREEN, Color.MAGENTA), map(main).polylines.map { it.color })

        // Pressing showTrail again stops the service. Robolectric only records the stop, so the
        // service is destroyed by hand; after that the trail has moved from currentTrail into
        // trails.
        main.view<View>(R.id.showTrail).performClick()
        assertEquals(ServiceGetGpsCoords::class.java.name, shadowOf(main.application).nextStoppedService.component!!.className)
        service.destroy()
        idle()
        assertNull(MainActivity.currentTrail)
        assertEquals(listOf(trail), MainActivity.trails)

        // the screen made again reads the saved trail in place of the one in memory
        startMain()
        val read = MainActivity.trails.single()
        assertTrue(read !== trail)
        assertEquals(listOf(trail.id, ridge, listOf(1f, 1f, 20f)), listOf(read.id, read.coords, read.speeds))
    }

    @Test
    fun theServiceBroadcastsOnlyBetterFixes() {
        // The permission is granted before the service is created and started.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // started again (a redelivered intent), it still listens once
        val service = Robolectric.buildService(ServiceGetGpsCoords::class.java, Intent()).create().startCommand(0, 1).startCommand(0, 2)
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        val listener = manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).single()
        val action = context.getString(R.string.action_trail_coord)
        fun sent() = shadowOf(context as android.app.Application).broadcastIntents.count { it.action == action }
        // Calls the listener directly and reports whether the count of trail-coordinate broadcasts
        // rose, that is, whether this fix was sent.
        fun broadcast(location: Location): Boolean = sent().let { before -> listener.onLocationChanged(location); sent() > before }
        val at = LatLng(-33.85, 151.2)
        // Each accepted fix becomes the one the next fix is compared with. From the same provider,
        // a newer fix at 300 m against 50 m is rejected but one at 150 m is accepted, so the
        // allowance lies between 100 and 250 m worse. A network fix 50 m worse than the 150 m one
        // is rejected. The fix at t = 136 s is 131 s newer, past two minutes, and is accepted at
        // any accuracy; a fix 131 s older is rejected even at 1 m.
        assertTrue("first fix", broadcast(fix(at, 0f, 0, 50f)))
        assertFalse("newer, much less accurate", broadcast(fix(at, 0f, 10, 300f)))
        assertTrue("newer, a little less accurate, same provider", broadcast(fix(at, 0f, 10, 150f)))
        assertFalse("newer, less accurate, other provider", broadcast(fix(at, 0f, 20, 200f, LocationManager.NETWORK_PROVIDER)))
        assertTrue("older but more accurate", broadcast(fix(at, 0f, 5, 100f)))
        assertTrue("over two minutes newer", broadcast(fix(at, 0f, 136, 1000f)))
        assertFalse("over two minutes older", broadcast(fix(at, 0f, 5, 1f)))
        assertFalse("same time and accuracy", broadcast(fix(at, 0f, 136, 1000f)))
        val last = shadowOf(context as android.app.Application).broadcastIntents.last { it.action == action }
        // fix() never sets a bearing, and the broadcast then carries 999, the value
        // TalkingGeologyTest passes to TalkGeology for no bearing.
        assertEquals(999f, last.getFloatExtra("Bearing", 0f))
        service.destroy()
        // Destroying the service removes its GPS listener.
        assertTrue(manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun trailLinesChangeColourAtTheInterpolatedCutoffAndSplitAfterMaxseg() {
        // The cutoff is 10 × 0.2778, about 2.778 m/s.
        val cutoff = 10f * 0.2778f
        val trail = TrailGPS(1)
        // A single point draws no line.
        trail.addPoint(LatLng(0.0, 0.0), 0f)
        assertTrue(trail.getCalcedPolyopts(true).isEmpty())
        // From speed 0 to 4 × cutoff over one degree, the cutoff is reached a quarter of the way
        // along, at longitude 0.25. The green line ends and the magenta one begins on that same
        // point.
        trail.addPoint(LatLng(0.0, 1.0), 4 * cutoff)
        val lines = trail.getCalcedPolyopts(true)
        assertEquals(listOf(Color.GREEN, Color.MAGENTA), lines.map { it.color })
        assertEquals(0.25, lines[0].points[1].longitude, 1e-6)
        assertEquals(lines[0].points[1], lines[1].points[0])

        // drawn fix by fix as the trail is recorded, or at once when read back: the same lines
        val speeds = listOf(1f, 1f, 5f, 5f, 1f, 5f, 5f, 1f)
        val live = TrailGPS(2)
        val whole = TrailGPS(3)
        speeds.forEachIndexed { i, speed ->
            live.addPoint(LatLng(0.0, i.toDouble()), speed)
            live.getCalcedPolyopts(true)
            whole.addPoint(LatLng(0.0, i.toDouble()), speed)
        }
        val expected = whole.getCalcedPolyopts(true).map { Pair(it.color, it.points) }
        // Speeds 1,1,5,5,1,5,5,1 cross the cutoff four times (1→5, 5→1, 1→5, 5→1), which gives
        // five lines.
        assertEquals(5, expected.size)
        assertEquals(expected, live.polyopts.map { Pair(it.color, it.points) })

        val long = TrailGPS(4)
        // 1002 points, 0.001° apart, all at one speed.
        for (i in 0..1001) long.addPoint(LatLng(0.0, i / 1000.0), 1f)
        val split = long.getCalcedPolyopts(false)
        // The first line stops at 1000 points. The second starts on that line's last point and
        // holds the remaining two, 3 points in all, and it cannot be clicked.
        assertEquals(listOf(1000, 3), split.map { it.points.size })
        assertEquals(split[0].points.last(), split[1].points[0])
        assertFalse(split[1].isClickable)
    }

    @Test
    fun editingALocationSavesTitleDescriptionAndPickedColour() {
        val main = startOverSydney()
        val screen = openLocation(main, 21)
        val activity = screen.get()
        assertNull(ShadowAlertDialog.getLatestAlertDialog()) // no duplicate warning for the location itself
        // With no title, the header shows the location's GPS coordinates, longitude first, to six
        // decimals.
        assertEquals("Location [GPS: 151.180000,-33.860000]", activity.view<android.widget.TextView>(R.id.txtTrailTitle).text.toString())
        activity.view<EditText>(R.id.editTrailTitle).setText("Old quarry")
        activity.view<EditText>(R.id.editTrailDescr).setText("Hawkesbury sandstone")
        activity.view<View>(R.id.btnColour).performClick()
        // In the colour picker, the view tagged 5 is the swatch that saves as 00FF00.
        ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.findViewWithTag<View>(5).performClick()
        leave(main, screen)
        val location = MainActivity.locations.single { it.id == 21 }
        assertEquals(listOf("Old quarry", "Hawkesbury sandstone", "00FF00"), listOf(location.title, location.descr, location.hexColour))
        val saved = savedInSqlite().second.single { it.id == 21 }
        assertEquals(listOf("Old quarry", "Hawkesbury sandstone", "00FF00"), listOf(saved.title, saved.descr, saved.hexColour))
        assertTrue(map(main).markers.any { it.tag === location })

        // A trail title edited on its manage screen is saved in the same way on leaving.
        val trailScreen = openTrail(main)
        trailScreen.get().view<EditText>(R.id.editTrailTitle).setText("Ridge")
        leave(main, trailScreen)
        assertEquals("Ridge", MainActivity.trails.single { it.id == 11 }.title)
        assertEquals("Ridge", savedInSqlite().first.single { it.id == 11 }.title)
    }

    // The file a share offers: a chooser around ACTION_SEND with the FileProvider uri of a file in the external cache.
    private fun shared(activity: Activity, type: String): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, type), listOf(send.action, send.type))
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Everything before the file name must be the app's FileProvider authority with the
        // external_cache path. The file is then read from externalCacheDir under the uri's last
        // segment.
        assertEquals("content://${activity.packageName}.fileprovider/external_cache/", uri.toString().substringBeforeLast('/') + "/")
        return File(activity.externalCacheDir, uri.lastPathSegment!!).readText()
    }

    @Test
    fun sharesWriteTheTrailOrWhatIsInViewAsCsvGeojsonOrKml() {
        val main = startOverSydney()
        val activity = openTrail(main).get()
        // A CSV of the one trail: the title and description appear only on the first row and are
        // blank on the rest. The title's quotes become single quotes, and each row ends with a
        // space and then 4326.
        activity.view<View>(R.id.btnShareCSV1).performClick()
        val trailId = MainActivity.trails.single { it.id == 11 }.id
        assertEquals(listOf("id,title,descr,longitude,latitude,speed,srid",
            "$trailId,\"Ridge 'walk'\",\"\",151.2,-33.85,1.0, 4326", "$trailId,,,151.201,-33.851,1.0, 4326",
            "$trailId,,,151.202,-33.852,20.0, 4326"), shared(activity, "text/csv").trim().lines())

        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)  // a comma is the decimal separator there
        try {
            activity.view<View>(R.id.btnShareCSV2).performClick()
        } finally {
            // Restored even if the click throws, so later tests in the same JVM keep their locale.
            Locale.setDefault(locale)
        }
        // Locations in view come as quoted fields with six decimals and a period even under the
        // German default, so these numbers do not follow the default locale; the far point is left
        // out.
        assertEquals(listOf("id,title,descr,longitude,latitude,colour", "\"21\",\"Quarry\",\"Sandstone\",\"151.180000\",\"-33.860000\",\"0066FF\""),
            shared(activity, "text/csv").trim().lines())

        activity.view<View>(R.id.btnShareGEOJSON).performClick()
        val features = JSONObject(shared(activity, "application/vnd.geo+json")).getJSONArray("features")
        // The GeoJSON of what is in view holds the ridge as a LineString and the quarry as a
        // Point, and nothing that is far off.
        assertEquals(listOf("Ridge \"walk\"" to "LineString", "Quarry" to "Point"), (0 until features.length()).map {
            features.getJSONObject(it).getJSONObject("properties").getString("title") to
                features.getJSONObject(it).getJSONObject("geometry").getString("type")
        })

        activity.view<View>(R.id.btnShareTrailKML).performClick()
        val one = shared(activity, "application/vnd.google-earth.kml+xml")
        // The one-trail KML splits the trail into named stretches by speed: Walk with a green
        // pushpin and Drive with a red one. Coordinates are written as longitude, latitude, 0 with
        // seven decimals.
        assertTrue(one.contains("<name>Walk</name><styleUrl>#green-pushpin</styleUrl>") && one.contains("<name>Drive</name><styleUrl>#red-pushpin</styleUrl>"))
        assertTrue(one.contains("151.2020000,-33.8520000,0") && one.trim().endsWith("</Document></kml>"))

        activity.view<View>(R.id.btnShareTrailsKML).performClick()
        val all = shared(activity, "application/vnd.google-earth.kml+xml")
        // The all-in-view KML escapes the title's quotes as &quot; and leaves out both far
        // records.
        assertTrue(all.contains("<name>Ridge &quot;walk&quot;</name>") && all.contains("Quarry"))
        assertFalse(all.contains("Far"))
    }

    @Test
    fun deletingOneTrailOrAllLocationsInViewAfterTheDuplicateWarning() {
        val main = startOverSydney()
        val trailScreen = openTrail(main)
        // Deleting one trail finishes its screen at once, with no confirming dialog.
        trailScreen.get().view<View>(R.id.btnTrailDelete).performClick()
        assertTrue(trailScreen.get().isFinishing)
        leave(main, trailScreen)
        // In memory the trail stays in the list with no points, while the database keeps only
        // trail 12.
        assertTrue(MainActivity.trails.single { it.id == 11 }.coords.isEmpty())
        assertEquals(listOf(12), savedInSqlite().first.map { it.id })
        assertEquals(1, map(main).polylines.size)

        main.view<EditText>(R.id.edit_search).setText("-33.86, 151.18") // a second location on the quarry
        main.view<View>(R.id.img_search).performClick()
        val screen = openLocation(main, 21)
        // Opening a location that has another at the same point shows a duplicate warning first.
        assertTrue(dialogText().startsWith("Warning: There is a duplicate location"))
        // Delete all in view removes both locations at the quarry, 21 and the one just searched.
        // Only the far location 22 remains in memory, in the database and on the map.
        screen.get().view<View>(R.id.btnTrailsDelete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        leave(main, screen)
        assertEquals(listOf(22), MainActivity.locations.map { it.id })
        assertEquals(listOf(22), savedInSqlite().second.map { it.id })
        assertEquals(listOf(22), map(main).markers.mapNotNull { (it.tag as? LocationGPS)?.id })
    }
}
