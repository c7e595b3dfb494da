/*
 * Holds one map location (id, title, description, colour and coordinate), draws it on a Google
 * map, and writes it out as KML or GeoJSON. Each plotted marker goes into the shared
 * MainActivity.locnMarkers list and carries this object as its tag. The export methods return
 * string fragments that callers concatenate in order.
 */
package solutions.trilobite.geologymapslibrary

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONObject
import kotlin.math.pow
import kotlin.math.sqrt

class LocationGPS {
    var coord: LatLng
    var id: Int
    var title: String=""
    var descr: String=""
    /**
     * The default drops the first character of the shared default colour string.
     */
    var hexColour: String = SQLiteTrails.defaultColour.substring(1)
    constructor(id: Int, lat: Double, lon: Double) {
        this.id = id
        // For example, id 5 gives the title "Locn #5".
        this.title = "Locn #" + id.toString()
        this.descr = ""
        this.hexColour = SQLiteTrails.defaultColour.substring(1)
        this.coord = LatLng(lat, lon)
    }
    constructor(id: Int, title:String, descr: String, hexColour: String?, lat: Double, lon: Double) {
        this.id = id
        this.title = title
        this.descr = descr
        // A null colour falls back to the same default that the short constructor uses.
        if (hexColour != null) {
            this.hexColour = hexColour
        } else {
            this.hexColour = SQLiteTrails.defaultColour.substring(1)
        }
        this.coord = LatLng(lat, lon)
    }
    /**
     * Computes straight-line distance in raw degrees, not metres, and does not scale longitude by
     * latitude; (0,0) to (3,4) gives 5.0.
     */
    fun distance(other: LatLng): Double {
        return sqrt((coord.latitude - other.latitude).pow(2.0) + (coord.longitude - other.longitude).pow(2.0))
    }
    fun plot(mMap: GoogleMap, resourceID: Int) {
        val marker = mMap.addMarker(
            MarkerOptions()
                .position(coord)
                .anchor(0.5f, 0.5f)
                .zIndex(MainActivity.LOCNINDEX)
        )
        MainActivity.locnMarkers.add(marker)
        // The tag links the marker back to this location.
        marker!!.tag = this
        marker.title = "Tap here for more info"
        // A resource id of 0 selects the no_marker drawable.
        val icon: BitmapDescriptor = if (resourceID == 0) {
            BitmapDescriptorFactory.fromResource(R.drawable.no_marker)
        } else {
            BitmapDescriptorFactory.fromResource(resourceID)
        }
        marker.setIcon(icon)
    }
    /**
     * Title and description are XML-escaped, and coordinates are written longitude first, as KML
     * expects.
     */
    fun kmlPoint(): List<String> {
        val kml = mutableListOf<String>()
        kml.add("<Placemark>\n<name>\n")
        kml.add(MyUtils.xmlEncode(title))
        kml.add("\n</name>\n<description>\n")
        kml.add(MyUtils.xmlEncode(descr))
        kml.add("</description>\n<LookAt>\n<longitude>" + this.coord.longitude + "</longitude>\n")
        kml.add("<latitude>" + this.coord.latitude + "</latitude>\n")
        kml.add("<range>10000.0</range>\n<altitude>0</altitude>\n<tilt>0</tilt>\n</LookAt>\n")
        kml.add("<styleUrl>#m_ylw-pushpin</styleUrl>")
        kml.add("<Point>\n<coordinates>" + this.coord.longitude + "," + this.coord.latitude + ",0</coordinates>\n")
        kml.add("</Point>\n</Placemark>")
        return kml
    }
    /**
     * JSONObject escapes the property strings, the id is stored as a string, and the coordinates
     * follow the GeoJSON [longitude, latitude] order.
     */
    fun geojson(): List<String> {
        val json = mutableListOf<String>()
        json.add("""
            { "type" : "Feature",
              "properties" :
            """)
        json.add(JSONObject(mapOf("id" to this.id.toString(), "title" to this.title, "descr" to this.descr)).toString()
                + ", \"geometry\" : { \"type\" : \"Point\", \"coordinates\" : [")
        json.add(this.coord.longitude.toString() + "," + this.coord.latitude)
        json.add("]}\n}\n")
        return json
    }
}
