/*
 * Checks the spoken geology announcements over an installed Sydney geology map, reading the text
 * that Robolectric's TextToSpeech shadow records. One test feeds GPS fixes through the trail
 * service. The other builds TalkGeology directly with a position, speed and bearing. In both, a
 * unit is spoken in two parts, the lead phrase and the unit name, and only when the unit under the
 * looked-up point changes.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Spinner

import com.google.android.gms.maps.model.LatLng

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

import java.lang.ref.WeakReference

import solutions.trilobite.geologymapslibrary.AppTestSupport.idle
import solutions.trilobite.geologymapslibrary.AppTestSupport.install
import solutions.trilobite.geologymapslibrary.AppTestSupport.map
import solutions.trilobite.geologymapslibrary.AppTestSupport.startMain
import solutions.trilobite.geologymapslibrary.AppTestSupport.view
import solutions.trilobite.geologymapslibrary.AppTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class TalkingGeologyTest {
    @Before
    fun setUp() {
        AppTestSupport.reset()
    }

    /**
     * Selecting layer 1 shows the installed map, and the test waits until its tile overlay is on
     * the map.
     */
    private fun sydneyMap(): MainActivity {
        install("maps/NSW_Sydney_geology.mbtiles")
        val main = startMain().get()
        main.view<Spinner>(R.id.layers_spinner).setSelection(1)
        waitFor("base map") { map(main).tileOverlays.isNotEmpty() }
        return main
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun trailFixesCrossingIntoTheShaleSpeakItsNameOnce() {
        val main = sydneyMap()
        main.view<View>(R.id.btnSpeak).performClick()
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = main.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        main.view<View>(R.id.showTrail).performClick()
        // Robolectric does not run a started service by itself, so the service is built from the
        // intent MainActivity started and is given onStartCommand.
        Robolectric.buildService(ServiceGetGpsCoords::class.java, shadowOf(main.application).nextStartedService).create().startCommand(0, 1)
        // Fixes are 10 s apart and head east along one latitude. At 1 m/s the three-second
        // look-ahead reaches only 3 m.
        listOf(151.2, 151.28, 151.285).forEachIndexed { i, lng ->
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -33.85; longitude = lng; speed = 1f; accuracy = 5f
                // time is in milliseconds and elapsedRealtimeNanos in nanoseconds; for i = 2 they
                // are 20000 ms and 2×10^10 ns.
                time = i * 10_000L; elapsedRealtimeNanos = i * 10_000_000_000L
            })
            idle()
        }
        // the first fix only primes; a comma is a pause between the spoken parts
        assertEquals(listOf("You are now over", "Sydney Test Shale"), spoken())
    }

    @Test
    fun aFastFixWithABearingIsLookedUpThreeSecondsAhead() {
        val main = sydneyMap()
        val speech = Speech(main)
        // the shale begins about 150-200 m east of west and as far west of east; 100 m/s looks 300 m ahead
        val west = LatLng(-33.85, 151.2465)
        val east = LatLng(-33.85, 151.25)
        // Constructing TalkGeology is all each call does, and the spoken list shows that the
        // lookup and any announcement follow from construction alone.
        fun talk(at: LatLng, speed: Float, bearing: Float) =
            TalkGeology(WeakReference(main), main, main.mbxProvider!!, speech, at, speed, bearing, false)
        // West and east are 0.0035° of longitude apart, about 324 m at this latitude. With no
        // bearing, west is looked up where it is and is not announced.
        talk(west, 100f, 999f)
        talk(east, 100f, 999f) // no bearing: looked up where it is
        // Bearing 90 is due east: 100 m/s × 3 s gives a point 300 m ahead of west, close to east
        // and inside the shale, so nothing new is spoken.
        talk(west, 100f, 90f) // ahead is still the shale
        assertEquals(listOf("You are now over", "Sydney Test Shale"), spoken())
        talk(LatLng(-33.802, 151.2), 150f, 0f) // 450 m north is off the map: nothing
        assertEquals(2, spoken().size)
        // Bearing 270 looks 300 m west of east, back near west, so the sandstone is announced.
        talk(east, 100f, 270f)
        assertEquals(listOf("You are now over", "Sydney Test Shale", "You are now over", "Sydney Test Sandstone"), spoken())
    }
}
