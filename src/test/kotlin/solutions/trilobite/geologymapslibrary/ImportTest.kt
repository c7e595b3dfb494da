/*
 * Checks files handed to the app by other apps: locations and trails CSV, KML, GeoJSON and
 * mbtiles. open writes the content into the external cache, shares it through the app's
 * FileProvider and builds ImportActivity with a VIEW intent. The import has run and its dialog is
 * showing by the time setup returns. tapOk closes that dialog and checks that the app goes back to
 * the map screen. The map screen is paused during an import and resumed afterwards, so it reads
 * the new trails and locations from its database. Imported items get new ids, running from
 * ImportActivity.idStart to idFinish, rather than the ids in the file.
 */
package solutions.trilobite.geologymapslibrary

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.Spinner

import androidx.core.content.FileProvider

import com.google.android.gms.maps.model.LatLng

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

import solutions.trilobite.geologymapslibrary.AppTestSupport.context
import solutions.trilobite.geologymapslibrary.AppTestSupport.dialogText
import solutions.trilobite.geologymapslibrary.AppTestSupport.idle
import solutions.trilobite.geologymapslibrary.AppTestSupport.map
import solutions.trilobite.geologymapslibrary.AppTestSupport.startMain
import solutions.trilobite.geologymapslibrary.AppTestSupport.view

/**
 * Each test starts with the map screen open, because the imported trails and locations are checked
 * through MainActivity's lists and map.
 */
@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val appName get() = context.getString(R.string.app_name)

    @Before
    fun setUp() {
        AppTestSupport.reset()
    }

    // Another app hands over a file through its content uri (here the app's own FileProvider).
    private fun open(name: String, content: ByteArray, type: String): ImportActivity {
        // The external cache holds the file, and it is shared through the app's FileProvider under
        // packageName plus .fileprovider.
        val file = File(context.externalCacheDir, name).apply { writeBytes(content) }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        // setup runs the activity's creation, which reads the file at once, so dialogText can be
        // checked right after.
        return Robolectric.buildActivity(ImportActivity::class.java, Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)).setup().get()
    }

    /**
     * The neutral button is the OK of a result message; the name prompt for an unnamed mbtiles
     * file uses the positive button instead.
     */
    private fun tapOk(import: ImportActivity, button: Int = DialogInterface.BUTTON_NEUTRAL) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
        assertTrue(import.isFinishing)
        val back = shadowOf(import).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // Comparing flags with equals also checks that no other flag is set besides
        // reorder-to-front.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.flags)
    }

    @Test
    fun anExportedTrailsCsvOpenedWithTheAppIsPlottedBackOnTheMapScreen() {
        val main = startMain()
        main.pause()
        // Rows with the same id form one trail, so this file holds two trails. Only a trail's
        // first row carries its title and description, and each row adds one point and its speed.
        val import = open("trails.csv", ("id,title,descr,longitude,latitude,speed,srid\n" +
            "7,\"Ridge\",\"Walk\",151.2,-33.85,1.0, 4326\n7,,,151.201,-33.851,20.0, 4326\n" +
            "9,\"Creek\",\"\",151.3,-33.9,1.0, 4326\n9,,,151.31,-33.91,1.0, 4326\n").toByteArray(), "text/csv")
        assertEquals("2 features read from the CSV file.\nView the imported data in $appName.", dialogText())
        tapOk(import)
        main.resume()
        // The file's ids 7 and 9 are replaced by the next free ids, so the two trails carry
        // idStart and idFinish.
        assertEquals(listOf(ImportActivity.idStart, ImportActivity.idFinish), MainActivity.trails.map { it.id })
        val ridge = MainActivity.trails[0]
        assertEquals(listOf("Ridge", "Walk", listOf(LatLng(-33.85, 151.2), LatLng(-33.851, 151.201)), listOf(1f, 20f)),
            listOf(ridge.title, ridge.descr, ridge.coords, ridge.speeds))
        assertEquals(listOf("Creek"), MainActivity.trails.drop(1).map { it.title })
        assertEquals(3, map(main.get()).polylines.size) // walk and drive, then the creek
    }

    @Test
    fun locationsCsvAndKmlPlacemarksBecomeLocationsAndTrailsWithTheNextIds() {
        val main = startMain()
        main.pause()
        // The second row has no colour column, so that location takes the default colour.
        tapOk(open("locns.csv", ("id,title,descr,longitude,latitude,colour\n" +
            "\"21\",\"Quarry\",\"Sandstone\",\"151.180000\",\"-33.860000\",\"0066FF\"\n" +
            "\"22\",\"Gate\",\"\",\"151.190000\",\"-33.870000\"\n").toByteArray(), "text/csv"))
        main.resume().pause()
        val csvFinish = ImportActivity.idFinish
        val kml = """<?xml version="1.0" encoding="UTF-8"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Schema name="s"><SimpleField name="rock" type="string"/></Schema>
            <Placemark><name>Lookout</name><ExtendedData><SchemaData schemaUrl="#s"><SimpleData name="rock">Shale</SimpleData></SchemaData></ExtendedData>
              <Point><coordinates>151.21,-33.86,0</coordinates></Point></Placemark>
            <Placemark><name>Track</name><description>Fire trail</description>
              <LineString><coordinates> 151.2,-33.85,0 151.21,-33.86,0 </coordinates></LineString></Placemark>
            <Placemark><name>Reserve</name><description>Park</description><Polygon><outerBoundaryIs><LinearRing>
              <coordinates>151.1,-33.8 151.2,-33.8 151.2,-33.9 151.1,-33.8</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>
            </Document></kml>"""
        val kmlImport = open("places.kml", kml.toByteArray(), "application/vnd.google-earth.kml+xml")
        // The KML's three placemarks get the three ids that follow the CSV import's last id.
        assertEquals(listOf(csvFinish + 1, csvFinish + 3), listOf(ImportActivity.idStart, ImportActivity.idFinish))
        assertTrue(dialogText().startsWith("3 features read from the KML file."))
        tapOk(kmlImport)
        main.resume()
        // hexColour holds the colour without defaultColour's first character, so the comparison
        // drops that character. The point placemark becomes a location alongside the CSV ones.
        assertEquals(listOf("Quarry" to "0066FF", "Gate" to SQLiteTrails.defaultColour.substring(1), "Lookout" to SQLiteTrails.defaultColour.substring(1)),
            MainActivity.locations.map { it.title to it.hexColour })
        assertEquals(listOf(LatLng(-33.86, 151.18), LatLng(-33.87, 151.19), LatLng(-33.86, 151.21)), MainActivity.locations.map { it.coord })
        // ExtendedData becomes the description, one name: value line per field.
        assertEquals("rock: Shale\n", MainActivity.locations[2].descr)
        // The line keeps its 2 points, and the polygon keeps all 4 ring points including the
        // closing one.
        assertEquals(listOf(Triple("Track", "Fire trail", 2), Triple("Reserve", "Park", 4)),
            MainActivity.trails.map { Triple(it.title, it.descr, it.points()) })
        // Only the three locations are map markers tagged with a LocationGPS.
        assertEquals(3, map(main.get()).markers.count { it.tag is LocationGPS })
    }

    @Test
    fun kmlWithACoordinateALineAndItsOwnDataPerPlacemarkAndLocationsCsvWithAnSridColumn() {
        val main = startMain()
        main.pause()
        val kml = """<?xml version="1.0" encoding="UTF-8"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Placemark><name>Cliff</name><ExtendedData><SchemaData><SimpleData name="rock">Sandstone</SimpleData></SchemaData></ExtendedData>
              <Point><coordinates>151.21,-33.86,0</coordinates></Point></Placemark>
            <Placemark><name>Cutting</name><ExtendedData><SchemaData><SimpleData name="rock">Shale</SimpleData></SchemaData></ExtendedData>
              <LineString><coordinates>
                151.2,-33.85,0
                151.21,-33.86,0
              </coordinates></LineString></Placemark>
            </Document></kml>"""
        val kmlImport = open("lines.kml", kml.toByteArray(), "application/vnd.google-earth.kml+xml")
        assertTrue(dialogText().startsWith("2 features read from the KML file."))
        tapOk(kmlImport)
        main.resume().pause()
        // A locations CSV may carry an srid column in place of colour.
        tapOk(open("srid.csv", "id,title,descr,longitude,latitude,srid\n\"5\",\"Gate\",\"\",\"151.19\",\"-33.87\",\"4326\"\n".toByteArray(), "text/csv"))
        main.resume()
        val default = SQLiteTrails.defaultColour.substring(1)
        assertEquals(listOf(Triple("Cliff", "rock: Sandstone\n", default), Triple("Gate", "", default)),
            MainActivity.locations.map { Triple(it.title, it.descr, it.hexColour) })
        assertEquals(listOf(Triple("Cutting", "rock: Shale\n", listOf(LatLng(-33.85, 151.2), LatLng(-33.86, 151.21)))),
            MainActivity.trails.map { Triple(it.title, it.descr, it.coords) })
    }

    @Test
    fun filesThatCannotBeImportedAreReported() {
        startMain()
        open("x.csv", "name,lat,lng\nA,1,2\n".toByteArray(), "text/csv")
        // Headers other than the expected columns reject the file.
        assertEquals("The CSV file is not a valid locations/trails CSV file.", dialogText())
        open("x.kml", "<kml><Placemark>".toByteArray(), "application/vnd.google-earth.kml+xml")
        assertEquals("Error occurred while reading the KML file.", dialogText())
        // a value that is no number, after a good row: reported, and nothing of the file is kept
        open("east.csv", ("id,title,descr,longitude,latitude,colour\n\"1\",\"A\",\"\",\"151.1\",\"-33.8\",\"0066FF\"\n" +
            "\"2\",\"B\",\"\",\"east\",\"-33.8\",\"0066FF\"\n").toByteArray(), "text/csv")
        // One bad number rejects the whole file, even after a row that parsed well.
        assertEquals("The CSV file is not a valid locations/trails CSV file.", dialogText())
        open("east.kml", ("<kml><Placemark><name>A</name><Point><coordinates>151.1,-33.8</coordinates></Point></Placemark>" +
            "<Placemark><name>B</name><Point><coordinates>east,south</coordinates></Point></Placemark></kml>").toByteArray(),
            "application/vnd.google-earth.kml+xml")
        assertEquals("Error occurred while reading the KML file.", dialogText())
        // A KML failing partway leaves no database transaction open.
        assertFalse(MainActivity.sqliteTrails!!.db!!.inTransaction())
        open("x.bin", "hello world".toByteArray(), "application/octet-stream")
        // An unknown type with content that is neither GeoJSON nor mbtiles is refused.
        assertEquals("File is not recognised as either Geojson or Mbtiles", dialogText())
        open("x.geojson", "{ not json".toByteArray(), "application/octet-stream")
        assertEquals("File is not a valid geojson file.", dialogText())
        val trails = mutableListOf<TrailGPS>()
        val locations = mutableListOf<LocationGPS>()
        // Nothing from any rejected file was stored as a trail, a location or a GeoJSON file.
        MainActivity.sqliteTrails!!.readTrails(trails, 0, Int.MAX_VALUE)
        MainActivity.sqliteTrails!!.readLocations(locations, 0, Int.MAX_VALUE)
        assertTrue(trails.isEmpty() && locations.isEmpty())
        assertTrue(Geojson.getGeojsonFilesList(context).isEmpty())
    }

    @Test
    fun binaryFilesAreSniffedAsGeojsonOrMbtilesAndAnUnnamedOneIsRenamed() {
        val main = startMain()
        main.pause()
        val geojson = File("stubs/server/data/features/sydney_outcrops.geojson")
        // The content type says nothing about the format, so the content is sniffed; the file
        // keeps its own name.
        val named = open(geojson.name, geojson.readBytes(), "application/octet-stream")
        assertEquals("Geojson file 'sydney_outcrops.geojson' imported", dialogText())
        tapOk(named)
        // The imported layer is a byte-for-byte copy of the source.
        assertEquals(geojson.readText(), Geojson.getGeojsonFilesList(context).single().readText())
        // GeoJSON's own MIME type is read the same way
        val typed = open("outcrops.geojson", geojson.readBytes(), "application/vnd.geo+json")
        assertEquals("Geojson file 'outcrops.geojson' imported", dialogText())
        tapOk(typed)
        assertEquals(2, Geojson.getGeojsonFilesList(context).size)

        val mbtiles = File("stubs/server/data/maps/NSW_Sydney_geology.mbtiles")
        // A file named download has no extension, so the user is asked to name the map.
        val import = open("download", mbtiles.readBytes(), "application/octet-stream")
        assertEquals("Type a name for the new mbtiles file", dialogText())
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("My map-2")
        tapOk(import, DialogInterface.BUTTON_POSITIVE)
        val folder = MyUtils.getAppFolder(context.getString(R.string.maps_folder), context)!!
        // The typed name becomes a file name: the space turns into an underscore, the hyphen is
        // dropped, and .mbtiles is added.
        assertArrayEquals(mbtiles.readBytes(), File(folder, "My_map2.mbtiles").readBytes())
        assertEquals(listOf("My_map2.mbtiles"), folder.list()!!.toList())

        main.resume()
        val layers = main.get().view<Spinner>(R.id.layers_spinner)
        // On resume, the new map appears in the layers spinner under its display string.
        assertEquals(MyUtils.createDisplayString("My_map2.mbtiles", 32), layers.adapter.getItem(1))
    }
}
