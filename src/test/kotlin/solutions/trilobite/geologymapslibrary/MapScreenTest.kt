/*
 * Drives MainActivity through Robolectric the way a user would: the first-start disclaimer, the
 * subscription offer, choosing base and overlay maps, tapping the map for a teaser and its
 * details, following a photo back to the map, my-location tracking, zoom buttons and position
 * search. Helpers from AppTestSupport start the activity, run or wait for pending work, and expose
 * the test map, whose tile overlays, camera and info window are what most tests inspect. Many
 * checks read state kept on MainActivity itself (started, appLicensed, zoom, autoCenter,
 * locations, numPhotos), so every test begins with AppTestSupport.reset. Maps are installed before
 * the activity starts so that its spinners list them.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.google.android.gms.maps.model.LatLng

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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

import solutions.trilobite.geologymapslibrary.AppTestSupport.dialogText
import solutions.trilobite.geologymapslibrary.AppTestSupport.idle
import solutions.trilobite.geologymapslibrary.AppTestSupport.install
import solutions.trilobite.geologymapslibrary.AppTestSupport.map
import solutions.trilobite.geologymapslibrary.AppTestSupport.startMain
import solutions.trilobite.geologymapslibrary.AppTestSupport.startedActivities
import solutions.trilobite.geologymapslibrary.AppTestSupport.view
import solutions.trilobite.geologymapslibrary.AppTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    /**
     * This point lies in the sandstone unit of the Sydney map, so a tap here shows "Sydney Test
     * Sandstone".
     */
    private val centre = LatLng(-33.85, 151.2)

    @Before
    fun setUp() = AppTestSupport.reset()

    /**
     * Picks the spinner entry whose text matches the display form of the file name at 32
     * characters. first throws if the map is not listed. The map counts as open once a tile
     * overlay appears.
     */
    private fun openBaseMap(activity: MainActivity, name: String) {
        val spinner = activity.view<Spinner>(R.id.layers_spinner)
        val position = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == MyUtils.createDisplayString(name, 32) }
        spinner.setSelection(position)
        waitFor("base map") { map(activity).tileOverlays.isNotEmpty() }
    }

    @Test
    fun firstStartShowsDisclaimerAndAcceptOpensTheMapScreenOnce() {
        // Without an accepted disclaimer the map screen is not built yet, so no layers spinner
        // exists.
        val first = startMain(acceptDisclaimer = false).get()
        assertNull(first.findViewById(R.id.layers_spinner))
        first.view<Button>(R.id.btnAccept).performClick()
        waitFor("map") { first.mMap != null }
        assertTrue(MainActivity.started)
        // After accepting, the base map defaults to the built-in google_normal entry.
        assertEquals(MyUtils.createDisplayString("google_normal", 32), first.view<Spinner>(R.id.layers_spinner).selectedItem)

        // On the second start the disclaimer is not shown again, and the spinner is there at once.
        val second = startMain(acceptDisclaimer = false).get()
        assertNotNull(second.findViewById(R.id.layers_spinner))
    }

    @Test
    fun disagreeClosesTheApp() {
        val activity = startMain(acceptDisclaimer = false).get()
        activity.view<Button>(R.id.btnDisagree).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unlicensedAppOffersItsSubscriptionAndAPurchaseLicensesIt() {
        val activity = startMain().get()
        // The licence check runs as pending work, so the offer is looked for only after idle.
        idle()
        val offer = startedActivities(activity).single { it.component?.className == SubscrSimpleActivity::class.java.name }
        assertEquals(SubscrSimpleActivity.SKU_AUS_GEO_MAPS, offer.getStringExtra("sku"))
        assertFalse(MainActivity.appLicensed)

        // After a purchase is recorded for the app's own SKU, a fresh start is licensed and no
        // longer opens the offer.
        BillingClient.recordPurchaseForTest(SubscrSimpleActivity.SKU_AUS_GEO_MAPS)
        val licensed = startMain().get()
        idle()
        assertTrue(MainActivity.appLicensed)
        assertTrue(startedActivities(licensed).none { it.component?.className == SubscrSimpleActivity::class.java.name })
    }

    @Test
    fun choosingABaseMapShowsItsTilesAndMovesToItsBounds() {
        install("maps/NSW_Sydney_geology.mbtiles")
        install("maps/SYD_resources.mbtiles")
        val activity = startMain().get()
        val layers = activity.view<Spinner>(R.id.layers_spinner)
        // Both files are installed, but the overlay is left out of the base-map list.
        assertEquals(2, layers.adapter.count) // google_normal and the map; the overlay is not a base map
        openBaseMap(activity, "NSW_Sydney_geology.mbtiles")
        // Opening a map moves the camera to a point inside that map's bounds.
        assertTrue(activity.mbxProvider!!.bounds!!.contains(map(activity).cameraPosition.target))
        assertEquals("NSW Sydney geology", activity.view<TextView>(R.id.txtTrilobite).text.toString())
        // The chosen file name is saved in preferences under saved_mbtiles, which is how the next
        // start reopens it.
        assertEquals("NSW_Sydney_geology.mbtiles", AppTestSupport.prefs().getString(activity.getString(R.string.saved_mbtiles), null))

        // the saved map opens again at the next start
        val again = startMain().get()
        waitFor("saved map") { map(again).tileOverlays.isNotEmpty() }
    }

    @Test
    fun aLockedMapAsksForASubscriptionAndABrokenFileIsReported() {
        install("maps/NSW_Sydney_geology.mbtiles")
        install("maps/WA_perth_topo.mbtiles")
        val activity = startMain().get()
        openBaseMap(activity, "NSW_Sydney_geology.mbtiles")
        // The Perth map has no subscription, so selecting it draws no tiles and raises an alert
        // instead.
        openBaseMapExpectingNoTiles(activity, "WA_perth_topo.mbtiles")
        waitFor("alert") { dialogText().contains("additional subscription") }
        // the previous map's tiles and name are gone
        assertEquals("", activity.view<TextView>(R.id.txtTrilobite).text.toString())

        // Writes a non-map file into the same folder as the installed maps, so it is listed as a
        // base map but cannot be opened.
        File(install("maps/WA_perth_topo.mbtiles").parentFile, "broken.mbtiles").writeText("not a map")
        val again = startMain().get()
        openBaseMapExpectingNoTiles(again, "broken.mbtiles")
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Cannot open") == true }
    }

    /**
     * There is nothing to wait for when no overlay should appear, so pending work is run once and
     * the map must still have none.
     */
    private fun openBaseMapExpectingNoTiles(activity: MainActivity, name: String) {
        val spinner = activity.view<Spinner>(R.id.layers_spinner)
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == MyUtils.createDisplayString(name, 32) })
        idle()
        assertTrue(map(activity).tileOverlays.isEmpty())
    }

    @Test
    fun overlayMapTakesTheSeekBarTransparency() {
        install("maps/SYD_resources.mbtiles")
        val activity = startMain().get()
        // The transparency is set before the overlay is chosen, so the new overlay starts with it:
        // progress 40 gives 0.4.
        activity.view<SeekBar>(R.id.seekTrans).progress = 40
        activity.view<Spinner>(R.id.trans_spinner).setSelection(1)
        waitFor("overlay") { map(activity).tileOverlays.isNotEmpty() }
        val overlay = map(activity).tileOverlays[0]
        assertEquals(0.4f, overlay.transparency, 0.001f)
        // Moving the seek bar changes the existing overlay at once: 75 gives 0.75.
        activity.view<SeekBar>(R.id.seekTrans).progress = 75
        assertEquals(0.75f, overlay.transparency, 0.001f)
    }

    @Test
    fun tapShowsTheTeaserAndItsDetailsListThePhotosWhoseGoToMovesTheMap() {
        install("maps/NSW_Sydney_geology.mbtiles")
        val controller = startMain()
        val activity = controller.get()
        openBaseMap(activity, "NSW_Sydney_geology.mbtiles")
        map(activity).performMapClick(centre)
        val teaser = map(activity).infoWindowView!!
        assertEquals("Sydney Test Sandstone", teaser.findViewById<TextView>(R.id.txt_teaser_title).text.toString())
        // The teaser shows the number of photos for the unit in brackets.
        assertEquals("(3)", teaser.findViewById<TextView>(R.id.txt_num_photos).text.toString())

        // Tapping the info window starts the details screen for a result, with the unit's code and
        // state as extras.
        map(activity).performInfoWindowClick(map(activity).infoWindowMarker!!)
        val detailsIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("TRI1", detailsIntent.getStringExtra("lithcode"))
        assertEquals("NSW", detailsIntent.getStringExtra("state"))
        val details = Robolectric.buildActivity(HTMLDetailsActivity::class.java, detailsIntent).setup().get()
        val photos = details.view<LinearLayout>(R.id.ll_attribs_photos)
        // heading, then a photo and a divider each: the NSW photos before the VIC one
        assertEquals(7, photos.childCount)
        val states = listOf(1, 3, 5).map { photos.getChildAt(it).findViewById<TextView>(R.id.txt_photo_location).text.toString() }
        assertTrue(states[0].endsWith("NSW") && states[2].endsWith("VIC"))
        // The go-to button of the first photo finishes the details screen with RESULT_OK and an
        // intent carrying that photo's position.
        photos.getChildAt(1).findViewById<android.view.View>(R.id.img_goto).performClick()
        val result = shadowOf(details).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)

        // Feeding that result back moves the camera to the photo's position at zoom 12.
        shadowOf(activity).receiveResult(detailsIntent, Activity.RESULT_OK, result)
        assertEquals(-33.72, map(activity).cameraPosition.target.latitude, 1e-9)
        assertEquals(12f, map(activity).cameraPosition.zoom)
        // The back button returns the camera to a point inside the open map's bounds.
        activity.view<android.view.View>(R.id.btnNavBack).performClick()
        assertTrue(activity.mbxProvider!!.bounds!!.contains(map(activity).cameraPosition.target))
    }

    @Test
    fun aUnitWithNoPhotosShowsNoCountAndATapOffTheMapShowsNoTeaser() {
        install("maps/NSW_Sydney_geology.mbtiles")
        val activity = startMain().get()
        openBaseMap(activity, "NSW_Sydney_geology.mbtiles")
        // A point in the shale unit, which has no photos, so the count field stays empty rather
        // than showing "(0)".
        map(activity).performMapClick(LatLng(-33.85, 151.28))
        assertEquals(0, MainActivity.numPhotos)
        val teaser = map(activity).infoWindowView!!
        assertEquals("Sydney Test Shale", teaser.findViewById<TextView>(R.id.txt_teaser_title).text.toString())
        assertEquals("", teaser.findViewById<TextView>(R.id.txt_num_photos).text.toString())

        // Latitude -33.95 is south of the map's data, so the tap leaves no info window marker.
        map(activity).performMapClick(LatLng(-33.95, 151.2))
        assertNull(map(activity).infoWindowMarker)
    }

    @Test
    fun myLocationCentresTheMapAndAutoCentreKeepsDoingIt() {
        val activity = startMain().get()
        // The permission and an enabled GPS provider with a simulated fix must be in place before
        // the button is pressed.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -35.3; longitude = 149.1 }
        shadowOf(manager).simulateLocation(fix)
        activity.view<android.view.View>(R.id.btnMyLocation).performClick()
        waitFor("pan") { map(activity).cameraPosition.target.latitude == -35.3 }
        // Pressing My Location pans to the fix and turns auto-centre on.
        assertTrue(MainActivity.autoCenter)

        fix.latitude = -36.0
        shadowOf(manager).simulateLocation(fix)
        // Runs the periodic task directly instead of waiting a minute; with auto-centre on it pans
        // to the new fix.
        OneMinuteTimerTask(activity).run()
        waitFor("auto-centre") { map(activity).cameraPosition.target.latitude == -36.0 }
        // A second press turns auto-centre off.
        activity.view<android.view.View>(R.id.btnMyLocation).performClick()
        assertFalse(MainActivity.autoCenter)
    }

    @Test
    fun zoomButtonsChangeTheZoomAndTheScaleBarFollows() {
        val activity = startMain().get()
        val scaleBar = activity.view<MapScaleBar>(R.id.scaleBar)
        val before = scaleBar.metres
        activity.view<android.view.View>(R.id.btnZoomIn).performClick()
        idle()
        // One zoom-in reaching 5 means the map starts at zoom 4. A larger zoom makes the scale bar
        // show a shorter distance.
        assertEquals(5f, MainActivity.zoom)
        assertTrue(scaleBar.metres < before)
        activity.view<android.view.View>(R.id.btnZoomOut).performClick()
        activity.view<android.view.View>(R.id.btnZoomOut).performClick()
        idle()
        // Two zoom-outs take it from 5 to 3.
        assertEquals(3f, MainActivity.zoom)
    }

    @Test
    fun searchMovesToADecimalOrUtmPositionAndMarksIt() {
        val activity = startMain().get()
        val search = activity.view<EditText>(R.id.edit_search)
        // Decimal "latitude, longitude" moves the camera exactly there and adds one saved location
        // with one marker.
        search.setText("-33.85, 151.2")
        activity.view<android.view.View>(R.id.img_search).performClick()
        assertEquals(centre, map(activity).cameraPosition.target)
        assertEquals(1, MainActivity.locations.size)
        assertEquals(1, MainActivity.locnMarkers.size)

        // The search box also takes the UTM string wgs84_utmstr writes. The round trip is accurate
        // to 1e-4 degrees.
        search.setText(MyUtils.wgs84_utmstr(LatLng(-35.3, 149.1)))
        activity.view<android.view.View>(R.id.img_search).performClick()
        assertEquals(-35.3, map(activity).cameraPosition.target.latitude, 1e-4)
        assertEquals(149.1, map(activity).cameraPosition.target.longitude, 1e-4)
        assertEquals(2, MainActivity.locations.size)

        // A place name, latitude -95.5 and longitude 200 are each rejected with a prompt, add no
        // location and leave the camera where it was.
        for (text in listOf("Sydney", "-95.5, 20", "-33.9, 200")) {
            // Clears earlier dialogs so the check reads the prompt raised by this search.
            ShadowDialog.reset()
            search.setText(text)
            activity.view<android.view.View>(R.id.img_search).performClick()
            assertEquals(2, MainActivity.locations.size)
            assertTrue(dialogText().startsWith("Enter a position"))
        }
        assertEquals(-35.3, map(activity).cameraPosition.target.latitude, 1e-4)
    }
}
