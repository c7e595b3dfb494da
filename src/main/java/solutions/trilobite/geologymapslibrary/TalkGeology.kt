/*
 * Announces by speech the geology under the user's position. Each construction runs one check at
 * once: it looks up a teaser from the MBTilesProvider and speaks its first entry when that entry
 * differs from the last one spoken. The last name lives in the companion object, so every instance
 * shares it and it survives from one instance to the next.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.content.Context

import com.google.android.gms.maps.model.LatLng

import java.lang.ref.WeakReference

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class TalkGeology (acty: WeakReference<Activity>, ctx: Context, mbx: MBTilesProvider, speech: Speech,
                   ll: LatLng, speed: Float, bearing: Float, checkPhotos: Boolean)
{
    init {
        checkGeology(acty, ctx, mbx, speech, ll, speed, bearing, checkPhotos)
    }

    fun restart() {
        geology = null
    }

    private fun checkGeology(acty: WeakReference<Activity>, ctx: Context, mbx: MBTilesProvider?, speech: Speech,
                             ll: LatLng, speed: Float, bearing: Float, checkPhotos: Boolean)
    {
        var lookupPoint = ll
        if (mbx != null)
        {
            // The first check after start or restart only arms the state and speaks nothing.
            if (geology == null) geology = "firsttime" else
            {
                // Above 10 km/h (about 2.77 m/s) with a real bearing (999 marks none), the lookup
                // point moves ahead along the bearing; for example, 20 m/s gives 60 m.
                if (speed > 10 * KMH && bearing != 999f)
                {// move the starting point SECS_AHEAD seconds ahead along the bearing
                    lookupPoint = shiftPoint(ll.latitude, ll.longitude, (SECS_AHEAD * speed).toDouble(), bearing.toDouble())
                }
                val teaser = mbx.getTeaser(lookupPoint)
                if (teaser != null)
                {
                    // An empty name, or a repeat of the last one spoken, stays silent.
                    if (teaser[0] != "" && teaser[0] != geology)
                    {
                        mbx.isTrilobiteMap()
                        speech.speakWithPauses("You are now over, " + teaser[0])
                        geology = teaser[0]
                    }
                }
            }
        }
    }

    /**
     * Finds the destination point on a sphere: it moves the given metres along the bearing on an
     * Earth of radius 6371 km.
     */
    private fun shiftPoint(latitude: Double, longitude: Double, metres: Double, bearing: Double): LatLng {
        val brng = Math.toRadians(bearing)
        val lat1 = Math.toRadians(latitude)
        val lon1 = Math.toRadians(longitude)
        val earthR = 6371000.0
        val lat2 = asin(sin(lat1) * cos(metres / earthR) +
                cos(lat1) * sin(metres / earthR) * cos(brng))
        val lon2 = lon1 + atan2(sin(brng) * sin(metres / earthR) * cos(lat1),
                cos(metres / earthR) - sin(lat1) * sin(lat2))
        // Wraps longitude into -180..180; for example, 190 gives (730 % 360) - 180 = -170.
        return LatLng(Math.toDegrees(lat2), (Math.toDegrees(lon2) + 540) % 360 - 180)
    }

    companion object {
        private var geology: String? = null
        private const val SECS_AHEAD = 3f
        private const val KMH = 0.277f
    }
}
