package solutions.trilobite.geologymapslibrary

import android.graphics.Color
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.util.Locale
import kotlin.math.ln
import kotlin.math.max
import org.json.JSONObject

class TrailGPS (id: Int) {
    var title: String
    var descr: String
    var id: Int
    var coords = mutableListOf<LatLng>()
    var speeds = mutableListOf<Float>()

    var polylines = mutableListOf<Polyline>()
    var polyopts = mutableListOf<PolylineOptions>()

    var newSegIndex: Int = 0       // Index at which a new Segment starts
    var numFinishedColouredLines: Int // index where PolyLineOptions list 'polyopts' last completed line segment + 1 - used to truncate 'polyopts' list when we're not yet at a change of colour when inserting a new Coord
    var savedColour: TrailColour? = null // Used to keep track of last colour drawn when we're not yet at a change of colour
    var segExtraCoord: LatLng? = null // Extra first coord for the segment that starts at newSegIndex

    /**
     * Metres per second in one km/h, so CUTOFF * KMH is 10 km/h, about 2.778 m/s; faster points
     * are drawn red.
     */
    val KMH = 0.2778f
    val CUTOFF = 10f
    val MAXSEG = 1000 // Maximum number of segments before new line segment started

    var bounds: LatLngBounds? = null
    var boundsCorrect = false

    init {
        title = "Trail #$id"
        descr = ""
        this.id = id
        numFinishedColouredLines = 0
        newSegIndex = 0
    }

    operator fun contains(tag: Any): Boolean {
        /**
         * @param tag object to compare against Polyline.getTag()
         * @return true if that object was the one attached to one of the Polylines in this
         */
        for (polyline in polylines) {
            // Identity comparison, so only the trail object that plotTrail set as the tag matches.
            if (tag === polyline.tag) return true
        }
        return false
    }

    fun addPoint(coord: LatLng, speed: Float) {
        /**
         * Add a new coordinate to this trail
         * @param coord a LatLng
         * @param speed float, speed in m/s
         */
        coords.add(coord)
        speeds.add(speed)
        boundsCorrect = false
    }

    fun points(): Int {
        return coords.size
    }

    val calcedBounds: LatLngBounds?
        get() {
            if (coords.size == 0) {
                return null
            }
            // The cache holds until addPoint clears boundsCorrect.
            if (boundsCorrect) return bounds
            // Sentinels lie outside any valid latitude or longitude, so the first coord replaces
            // all four. A single point gives bounds with equal corners.
            var blat = 360.0; var blon = 360.0; var tlat = -360.0; var tlon = -360.0
            for (c in coords) {
                if (c.latitude > tlat ) tlat = c.latitude
                if (c.longitude > tlon ) tlon = c.longitude
                if (c.latitude < blat ) blat = c.latitude
                if (c.longitude < blon ) blon = c.longitude
            }
            val swcorner = LatLng(blat, blon)
            val necorner = LatLng(tlat, tlon)
            bounds = LatLngBounds(swcorner, necorner)
            boundsCorrect = true
            return bounds
        }

    fun getCalcedPolyopts(clickable: Boolean): List<PolylineOptions> {
        /* Incremental: only the lines from the last finished segment onwards are
           rebuilt each time new points have been added to the trail.
        */
        var colour = TrailColour.RED // starting colour for a trail
        var onColour = colour
        // temporary holding array for coords that will be a new PolyOverlay
        val wrkLine = mutableListOf<LatLng>()

        var lastpoint = 0 // coord number
        var linecoord = -1  // how many coords in this line? set to -1 so we can detect new line
        var newcolour: TrailColour

        // nothing to plot, fewer than two coords
        if (coords.size < 2) return polyopts
        // Remove options after the last finished line - the last line is the
        // unfinished one and gets rebuilt
        for (index in polyopts.size - 1 downTo numFinishedColouredLines) {
            polyopts.removeAt(index)
        }
        // Starting the rebuilt line at the saved crossing or split point joins it to the end of
        // the previous finished line without a gap.
        if (segExtraCoord != null) wrkLine.add(segExtraCoord!!)
        // Resumes with the colour of the last point from the previous call, so the first rebuilt
        // point is not mistaken for a colour change.
        if (savedColour != null) onColour = savedColour!!
        for (i in newSegIndex until coords.size) { // looping over coords rather than speeds
            linecoord++
            newcolour = if (speeds[i] > CUTOFF * KMH) TrailColour.RED else TrailColour.GREEN
            // handle beginning of loop
            if (i == 0) {
                // Reached only on a full build, when newSegIndex is 0 and no extra coord exists.
                wrkLine.add(coords[i]) // beginning of loop
                lastpoint = i
            }
            else if (newcolour != onColour) { // change of colour
                // linear interpolate for lat, lon when we cross colour boundary
                val coord = interpolateCoord(coords[i - 1], speeds[i - 1], coords[i], speeds[i])
                wrkLine.add(coord)
                // Marks the line finished, so newSegIndex becomes i and segExtraCoord the crossing
                // point; the next incremental call restarts from here.
                registerPolylineOptions(wrkLine, onColour, coord, i, true, clickable)
                startNewSegment(wrkLine, coord, i) // Leaves wrkLine with 2 coords
                linecoord = 0
                lastpoint = i
            }
            // plot 'density' may be getting too large, so restart line for this same
            // colour
            else if (linecoord < MAXSEG) wrkLine.add(coords[i]) // end  linecount >= maxseg, separate polylines
            else {   // too many segments, finish this line and restart another line same colour
                val coord = coords[i - 1]
                // coords[i-1] becomes the first point of the next line, so the finished line and
                // the next one share a point and join up.
                registerPolylineOptions(wrkLine, colour, coord, i, true, clickable)
                startNewSegment(wrkLine, coord, i) // after this wrkLine has two points
                linecoord = 0
                lastpoint = i
            }
            lastpoint = i
            onColour = newcolour
            colour = onColour
        }
        //   end  for i - new coord
        // finish last plotline
        registerPolylineOptions(wrkLine, colour, coords[lastpoint], lastpoint, false, clickable)
        return polyopts
    }

    private fun registerPolylineOptions(line: MutableList<LatLng>,
                                        onColour: TrailColour, /* colour, left over at end of loop */
                                        extracoord: LatLng, /* extra coord at start for new seg */
                                        newsegindex: Int, /* index where this new segment starts */
                                        finishedline: Boolean, /* line complete, will not add any more to it if true */
                                        clickable: Boolean) {
        /** added a new line to end of list
         *
         * @param line     List of points to be registered
         * @param onColour which colour to be registered
         * @param extracoord  additional first coord in line
         * @param finishedline whether this Line segment is complete - will not be added to anymore
         * @param clickable whether the line can be clicked
         */

        val polyLine = PolylineOptions()
        polyLine.width(2f * MainActivity.screenDensity)
            .geodesic(false)
            .zIndex(MainActivity.TRAILINDEX)
            .clickable(clickable)
        polyLine.addAll(line)
        // KMLtrail tells red from green by Color.MAGENTA, so changing this colour changes the KML
        // output to "Walk".
        if (onColour == TrailColour.RED) polyLine.color(Color.MAGENTA) else polyLine.color(Color.GREEN)
        polyopts.add(polyLine)
        if (finishedline) {
            segExtraCoord = extracoord
            newSegIndex = newsegindex
            numFinishedColouredLines = polyopts.size
        } else savedColour = onColour
    }

    private fun startNewSegment(segment: MutableList<LatLng>, firstcoord: LatLng, index: Int) {
        segment.clear()
        segment.add(firstcoord)
        segment.add(coords[index])
    }

    private fun interpolateCoord(coord1: LatLng, speed1: Float,
                                 coord2: LatLng, speed2: Float): LatLng {
        /*
    Linear interpolation between coord1 and coord2 at the point where the speed
    crosses the cutoff, assuming the speeds are making a cross over.
     */
        val fraction = ((CUTOFF*KMH-speed2) / (speed1-speed2)).toDouble()
        val lat = (fraction * coord1.latitude + (1-fraction) * coord2.latitude)
        val lon = (fraction * coord1.longitude + (1-fraction) * coord2.longitude)
        return LatLng(lat, lon)
    }

    fun adjustZoom(scrBounds: LatLngBounds) : Float {
        /*
        For this trail, calculate how far we have to zoom out from the current zoom level to see
        whole line. Use scrBounds which is the bounds of the screen
        */
        this.calcedBounds
        if (bounds == null) return 0f
        val currentVisWidth = scrBounds.northeast.longitude - scrBounds.southwest.longitude
        val currentVisHeight = scrBounds.northeast.latitude - scrBounds.southwest.latitude
        val wratio = (bounds!!.northeast.longitude - bounds!!.southwest.longitude) / currentVisWidth
        val hratio = (bounds!!.northeast.latitude - bounds!!.southwest.latitude) / currentVisHeight
        // A ratio of 2 returns log2(2) = 1, one zoom level out; below 1 the result is negative; a
        // single-point trail gives ratio 0 and so negative infinity.
        val ratio = max(wratio, hratio) // more than 1 means need to zoom out
        return logBase(ratio, 2.0).toFloat()
    }

    fun logBase(x: Double, base: Double): Double {
        return ln(x)/ ln(base)
    }

    fun intersectsScreen(screenBounds: LatLngBounds) : Boolean {
         /* does this trail cross current screen
         Approach is to check top and bottom of screen, left and right of screen, and if all of these are outside
         bounds of this trail then this trail cant cross the current screen
         */
        this.calcedBounds
        if (bounds == null) {
            return false
        }
        // Cheap box test first; the point loop runs only when the boxes overlap. The result is
        // true only when some recorded point lies on the screen.
        if (boundsIntersects(screenBounds)) {
            for (c in coords) {
                if (screenBounds.contains(c)) return true
            }
            return false
        }
        return false
    }

    /**
     * Needs bounds to be non-null, so callers refresh calcedBounds first. Touching edges count as
     * intersecting.
     */
    fun boundsIntersects(box: LatLngBounds): Boolean {
        val box_ne_lat = box.northeast.latitude
        val box_sw_lat = box.southwest.latitude
        val box_sw_lon = box.southwest.longitude
        val box_ne_lon = box.northeast.longitude
        val this_ne_lat = bounds!!.northeast.latitude
        val this_sw_lat = bounds!!.southwest.latitude
        val this_sw_lon = bounds!!.southwest.longitude
        val this_ne_lon = bounds!!.northeast.longitude
        return (box_ne_lon >= this_sw_lon) && (box_sw_lon <= this_ne_lon)
                && (box_ne_lat >= this_sw_lat) && (box_sw_lat <= this_ne_lat)
    }

    fun KMLtrail(): List<String> { // return KML string for this trail, form per trail in Folder
        val fragments = mutableListOf<String>()
        val encodedTitle = MyUtils.xmlEncode(title)
        if (descr == "") fragments.add("<Folder>\n<name>$encodedTitle</name><open>0</open>\n")
        else fragments.add("<Folder>\n<name>$encodedTitle</name><open>0</open>\n<description>" +
                MyUtils.xmlEncode(descr) +"</description>\n")
        // Built from the plotted polylines rather than coords, so this is empty until plotTrail
        // has run.
        for (polyLine in polylines) {
            var colour = "green"; var desc = "Walk"
            if (polyLine.color == Color.MAGENTA) {
                colour = "red" // if above speed cutoff
                desc="Drive"
            }
            // The styleUrl must match a StyleMap id written by KMLheader ("red-pushpin" or
            // "green-pushpin").
            fragments.add("<Placemark><name>$desc</name><styleUrl>#$colour-pushpin</styleUrl>" +
                    "<LineString><tessellate>1</tessellate><coordinates>\n")
            for (latLng in polyLine.points) {
                // Kml longitude first
                fragments.add(String.format(Locale.ENGLISH,"%.7f,%.7f,0\n", latLng.longitude, latLng.latitude))
            }
            fragments.add("</coordinates></LineString></Placemark>\n")
        }
        fragments.add("</Folder>\n")
        return fragments
    }

    fun geojson(): List<String> {
        val fragments = mutableListOf<String>()
        fragments.add("\n            { \"type\" : \"Feature\",\n" +
            "              \"properties\" :\n            ")
        // JSONObject escapes title and descr; id is written as a string.
        val jsonMap = mapOf("id" to id.toString(), "title" to title, "descr" to descr)
        fragments.add(JSONObject(jsonMap).toString() +
        ", \"geometry\" : { \"type\" : \"LineString\", \"coordinates\" : [")
        var jsObjNum = 0
        for (latLng in coords) {
            // Puts a comma before every pair except the first.
            if (jsObjNum++ != 0) fragments.add(",")
            // GeoJSON orders each pair as longitude, then latitude.
            fragments.add("[" + latLng.longitude + "," + latLng.latitude + "]")
        }
        fragments.add("]}\n}\n")
        return fragments
    }

    fun removeTrailPlot() {
        // Removes each line from the map before the list is emptied.
        for (polyline in polylines) polyline.remove()
        polylines.clear()
    }

    fun plotTrail(mMap: GoogleMap) {
        /*
        Plots current trail, or update currently plotted trail
         */
        this.removeTrailPlot()
        val polyopts = this.getCalcedPolyopts(true)
        if (polyopts.size > 0) {
            for (polyopt in polyopts) {
                val polyline = mMap.addPolyline(polyopt)
                // contains() matches clicked polylines by this tag, using identity.
                polyline!!.tag = this
                polylines.add(polyline)
            }
        }
    }

    fun makeClickable() {
        // make all stored polyline options clickable
        for (polyopt in polyopts) polyopt.clickable(true)
    }

    companion object {
        /**
         * Opens Document and kml; trail fragments go after this and KMLfooter closes both.
         */
        fun KMLheader(): MutableList<String> {
            val fragments = mutableListOf<String>()
            fragments.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\"\n" +
                    "xmlns:atom=\"http://www.w3.org/2005/Atom\">\n<Document><name>Aus Geology Travel Maps</name>\n")
            fragments.add("<StyleMap id=\"red-pushpin\"><Pair><key>normal</key><styleUrl>#red-pushpin11</styleUrl></Pair>\n" +
                    "<Pair><key>highlight</key><styleUrl>#red-pushpin13</styleUrl></Pair></StyleMap>\n")
            fragments.add("<StyleMap id=\"green-pushpin\"><Pair><key>normal</key><styleUrl>#green-pushpin11</styleUrl></Pair>\n" +
                    "<Pair><key>highlight</key><styleUrl>#green-pushpin13</styleUrl></Pair></StyleMap>\n")
            fragments.add("<StyleMap id=\"black-pushpin\"><Pair><key>normal</key><styleUrl>#black-pushpin11</styleUrl></Pair>\n" +
                    "<Pair><key>highlight</key><styleUrl>#black-pushpin13</styleUrl></Pair></StyleMap>\n")
            fragments.add("<Style id=\"red-pushpin11\"><IconStyle><scale>1.1</scale>" +
                    "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                    "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" + "</IconStyle>\n" +
                    "<LineStyle><color>ff1400fc</color><width>3</width></LineStyle></Style>\n"
            )
            fragments.add("<Style id=\"green-pushpin11\"><IconStyle><scale>1.1</scale>" +
                    "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                    "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" + "</IconStyle>\n" +
                    "<LineStyle><color>ff0bff27</color><width>3</width></LineStyle></Style>\n"
            )
            fragments.add("<Style id=\"green-pushpin13\"><IconStyle><scale>1.3</scale>" +
                    "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                    "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" + "</IconStyle>\n" +
                    "<LineStyle><color>ff0bff27</color><width>3</width></LineStyle></Style>\n"
            )
            fragments.add("<Style id=\"red-pushpin13\"><IconStyle><scale>1.3</scale>" +
                    "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                    "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" + "</IconStyle>\n" +
                    "<LineStyle><color>ff1400fc</color><width>3</width></LineStyle></Style>\n"
            )
            fragments.add("<Style id=\"black-pushpin11\"><IconStyle><scale>1.1</scale>" +
                    "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                    "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" + "</IconStyle>\n" +
                    "<LineStyle><color>ff000000</color><width>3</width></LineStyle></Style>\n"
            )
            fragments.add("<Style id=\"black-pushpin13\"><IconStyle><scale>1.3</scale>" +
                    "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                    "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" + "</IconStyle>\n" +
                    "<LineStyle><color>ff000000</color><width>3</width></LineStyle></Style>\n"
            )
            fragments.add("<StyleMap id=\"m_ylw-pushpin\"><Pair><key>normal</key><styleUrl>#s_ylw-pushpin</styleUrl></Pair>")
            fragments.add("<Pair><key>highlight</key><styleUrl>#s_ylw-pushpin_hl</styleUrl></Pair></StyleMap>")
            fragments.add("<Style id=\"s_ylw-pushpin\"><IconStyle><scale>1.1</scale>" +
                    "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                    "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                    "</IconStyle></Style>")
            fragments.add("<Style id=\"s_ylw-pushpin_hl\"><IconStyle><scale>1.3</scale>" +
                    "<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>" +
                    "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" +
                    "</IconStyle></Style>")
            return fragments
        }

        /**
         * Closes the elements KMLheader opened, so it must come last.
         */
        fun KMLfooter() : String {
            return "</Document></kml>\n"
        }
    }

}
