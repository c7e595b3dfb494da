/*
 * Checks MyUtils helpers one group at a time: formatting and converting coordinates, box
 * intersection, location squares sized by zoom, display strings and file names, map kinds told
 * apart by file name, file sizes, finding map files on phone and SD card, the one-time renaming of
 * simple geology maps, sequential ids, licensing against subscription lists, and reading KML
 * values. A ContextWrapper stands in for a device with two storage folders. Helpers that read
 * shared state (MainActivity.zoom, preferences) are either restored in a finally block or rely on
 * AppTestSupport.reset before each test.
 */
package solutions.trilobite.geologymapslibrary

import android.content.ContextWrapper

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

import solutions.trilobite.geologymapslibrary.AppTestSupport.context

@RunWith(RobolectricTestRunner::class)
class MyUtilsTest {
    @Before
    fun setUp() = AppTestSupport.reset()

    private fun box(south: Double, west: Double, north: Double, east: Double) =
        LatLngBounds(LatLng(south, west), LatLng(north, east))

    @Test
    fun coordinatesAreFormattedConvertedAndCompared() {
        // 0.51 degrees is 30.6 minutes, so 30' and 0.6 * 60 = 36.00". For -33.852, 0.852 * 60 =
        // 51.12 minutes gives 51' 7.20". The sign stays on the degrees only.
        assertEquals("147\u00B0 30' 36.00\"", MyUtils.degToDms(147.51))
        assertEquals("-33\u00B0 51' 7.20\"", MyUtils.degToDms(-33.852))
        assertEquals("-33\u00B0 51.1200'", MyUtils.degToDm(-33.852))

        // UTM as written for the search box: southern zones carry no letter; values checked against
        // the Krueger series (WGS84) to within 2 m, and each converts back to the position
        for ((position, zone, east, north) in listOf(
                Quad(LatLng(-33.85, 151.2), "56", 333471.8, 6253018.2),
                Quad(LatLng(45.42, -75.7), "18N", 445233.9, 5029847.1))) {
            // The string is "zone,easting,northing". Southern zones are bare digits ("56");
            // northern ones end in N ("18N").
            val parts = MyUtils.wgs84_utmstr(position).split(",")
            assertEquals(zone, parts[0])
            assertEquals(east, parts[1].toDouble(), 2.0)
            assertEquals(north, parts[2].toDouble(), 2.0)
            // The zone number and hemisphere are taken back out of the zone text. 2e-5 degrees is
            // about 2 m, matching the easting and northing tolerance.
            val back = MyUtils.utm2wgs84(zone.take(2).toInt(), if (zone.endsWith("N")) 'N' else 'S',
                parts[1].toDouble(), parts[2].toDouble())
            assertEquals(position.latitude, back.latitude, 2e-5)
            assertEquals(position.longitude, back.longitude, 2e-5)
        }

        val view = box(-34.0, 151.0, -33.0, 152.0)
        // View and feature swap roles in the next two cases: each must count whichever box holds
        // the other.
        assertTrue(MyUtils.boxesIntersect(view, box(-34.5, 151.5, -33.5, 152.5)))  // overlapping corner
        assertTrue(MyUtils.boxesIntersect(view, box(-33.6, 151.4, -33.4, 151.6)))  // feature inside the view
        assertTrue(MyUtils.boxesIntersect(box(-33.6, 151.4, -33.4, 151.6), view))  // view inside the feature
        // Neither box holds a corner of the other here. The feature runs from 140 to 153 east
        // through a slice of the view, and this must still count as an intersection.
        assertTrue(MyUtils.boxesIntersect(view, box(-33.6, 140.0, -33.4, 153.0)))  // a long feature crossing the view off its centre
        assertFalse(MyUtils.boxesIntersect(view, box(-36.0, 149.0, -35.0, 150.0)))

        // location squares: 0.006 degrees across when zoomed out, 0.0006 from zoom 10 to 15, 0.00006 past 15
        val saved = MainActivity.zoom
        try {
            // The bands are inclusive at both 10 and 15: 9.9 gives 0.006, 10 and 15 give 0.0006,
            // 15.1 gives 0.00006.
            for ((zoom, side) in listOf(9.9f to 0.006, 10f to 0.0006, 15f to 0.0006, 15.1f to 0.00006)) {
                MainActivity.zoom = zoom
                val points = MyUtils.createSquarePolyopt(LatLng(-33.85, 151.2)).points
                // A closed ring of five points whose last repeats the first. Point 0 is the
                // south-west corner, half a side below the centre: -33.8503 at zoom 10. Point 2 is
                // the opposite corner, a full side away in both directions.
                assertEquals(5, points.size)
                assertEquals(points[0], points[4])
                assertEquals(-33.85 - side / 2, points[0].latitude, 1e-7)
                assertEquals(side, points[2].longitude - points[0].longitude, 1e-7)
                assertEquals(side, points[2].latitude - points[0].latitude, 1e-7)
            }
        } finally {
            MainActivity.zoom = saved
        }
    }

    /**
     * Kotlin's standard library destructures only Pair and Triple, so a small data class carries
     * the four values of each UTM case.
     */
    private data class Quad(val position: LatLng, val zone: String, val east: Double, val north: Double)

    @Test
    fun namesAndSizesAreShownAsTheAppLists() {
        /**
         * The .mbtiles extension is dropped, underscores become spaces, CamelCase words are split
         * and "250k" becomes "250K".
         */
        assertEquals("NSW Sydney geology", MyUtils.createDisplayString("NSW_Sydney_geology.mbtiles", 32))
        assertEquals("My Great Map 250K", MyUtils.createDisplayString("MyGreatMap250k.mbtiles", 32))
        /**
         * A name cut to fit ends with " .." and stays shorter than the limit. A name without the
         * extension, like google_normal, keeps its underscore and is cut without " ..".
         */
        assertEquals("NSW Sy ..", MyUtils.createDisplayString("NSW_Sydney_geology.mbtiles", 10))
        assertEquals("google_no", MyUtils.createDisplayString("google_normal", 10))
        assertEquals("", MyUtils.createDisplayString(null, 32))

        /**
         * The 13-character string is over the limit of 12, so it is cut and " .." added. The
         * 12-character one is returned whole.
         */
        assertEquals("Locn #12 ..", MyUtils.limitString("Locn #1234567", 12))
        assertEquals("Locn #123456", MyUtils.limitString("Locn #123456", 12))

        /**
         * All five XML special characters are escaped, the ampersand once only.
         */
        assertEquals("&lt;b&gt;Tom&apos;s &amp; &quot;Jo&quot;&lt;/b&gt;", MyUtils.xmlEncode("<b>Tom's & \"Jo\"</b>"))

        /**
         * The name is the last path segment of a plain URL. For a query URL it is the map
         * parameter plus .mbtiles, with other parameters ignored.
         */
        assertEquals("NSW_Sydney_geology.mbtiles", MyUtils.getBaseFileName("http://127.0.0.1:8765/maps/NSW_Sydney_geology.mbtiles"))
        assertEquals("NSW_geology.mbtiles", MyUtils.getBaseFileName("https://maps.example/get.php?map=NSW_geology&v=2"))

        assertTrue(MyUtils.isOverlay("SYD_resources.mbtiles"))
        assertTrue(MyUtils.isOverlay("VIC_gold_deposits.mbtiles"))
        assertFalse(MyUtils.isOverlay("NSW_Sydney_geology.mbtiles"))
        assertFalse(MyUtils.isOverlay("TAS_simple_geology.mbtiles"))

        /**
         * Simplified geology maps are recognised only for some state prefixes and only when the
         * name ends exactly in .mbtiles.
         */
        assertTrue(MyUtils.isSimplifiedGeologyMap("NSW_simple_geology.mbtiles"))
        assertTrue(MyUtils.isSimplifiedGeologyMap("SA_simple_geology.mbtiles"))
        assertFalse(MyUtils.isSimplifiedGeologyMap("NZ_simple_geology.mbtiles"))
        assertFalse(MyUtils.isSimplifiedGeologyMap("NSW_Sydney_geology.mbtiles"))
        assertFalse(MyUtils.isSimplifiedGeologyMap("NSW_simple_geology.mbtiles.zip"))

        /**
         * 1,572,864 bytes is 1.5 MiB, shown as "1 MB", so whole units are truncated, not rounded.
         * 900,000 / 1024 = 878.9 gives "878 KB", and 500 bytes gives "0 KB".
         */
        assertEquals("1 MB", MyUtils.fileSizeString(1_572_864))
        assertEquals("878 KB", MyUtils.fileSizeString(900_000))
        assertEquals("0 KB", MyUtils.fileSizeString(500))
    }

    @Test
    fun mapFilesAreFoundOnPhoneAndSdCardAndSimpleMapsRenamedOnce() {
        val maps = context.getString(R.string.maps_folder)
        val phone = context.getExternalFilesDir(maps)!!
        val sd = File(context.filesDir.parentFile, "sdcard/$maps")
        // The phone folder comes first and the SD card folder second, matching index 0 and 1 in
        // getMapsPathIndex below.
        val device = object : ContextWrapper(context) {
            override fun getExternalFilesDirs(type: String?): Array<File?> =
                arrayOf(getExternalFilesDir(type), File(sd.parentFile, type!!))
        }
        // The app folder is taken from the first storage folder, the phone.
        assertEquals(phone, MyUtils.getAppFolder(maps, device))
        phone.mkdirs(); sd.mkdirs()
        AppTestSupport.install("maps/NSW_Sydney_geology.mbtiles")
        // The phone holds a text file and a directory named like a map. Neither may be listed as a
        // map.
        for (name in listOf("NSW_geology.mbtiles", "notes.txt")) File(phone, name).writeText("x")
        File(phone, "zdir.mbtiles").mkdir()
        for (name in listOf("alpha.sqlitedb", "SYD_resources.mbtiles", "VIC_geology.mbtiles")) File(sd, name).writeText("x")

        val prefs = AppTestSupport.prefs()
        // The first call renames NSW_geology and VIC_geology to their _simple_ forms, in either
        // folder. The second call leaves the newly written TAS_geology alone because the renaming
        // happens once only.
        MyUtils.renameSimpleGeologyMaps(device, prefs, prefs.edit())
        File(phone, "TAS_geology.mbtiles").writeText("x")
        MyUtils.renameSimpleGeologyMaps(device, prefs, prefs.edit())  // done once only

        // One list across both folders, in name order ignoring case: NSW_simple sorts before
        // NSW_Sydney. The .sqlitedb file is included, while notes.txt and the zdir.mbtiles
        // directory are not.
        assertEquals(listOf("alpha.sqlitedb", "NSW_simple_geology.mbtiles", "NSW_Sydney_geology.mbtiles",
                "SYD_resources.mbtiles", "TAS_geology.mbtiles", "VIC_simple_geology.mbtiles"),
            MyUtils.getMapFilesList(device)!!.map { it.name })
        assertEquals(File(sd, "SYD_resources.mbtiles"), MyUtils.getMapFile(device, "SYD_resources.mbtiles"))
        // Directories are not returned, and VIC_geology no longer exists after the rename.
        assertNull(MyUtils.getMapFile(device, "zdir.mbtiles"))
        assertNull(MyUtils.getMapFile(device, "VIC_geology.mbtiles"))

        assertEquals(0, MyUtils.getMapsPathIndex(device, phone.toString()))
        assertEquals(1, MyUtils.getMapsPathIndex(device, sd.toString()))
        // The parent of a maps folder is not itself a maps folder, so its index is -1. A path
        // outside both folders has no storage type.
        assertEquals(-1, MyUtils.getMapsPathIndex(device, sd.parent!!))
        assertEquals("phone/tablet", MyUtils.getStorageType(device, File(phone, "NSW_Sydney_geology.mbtiles").path))
        assertEquals("SD card", MyUtils.getStorageType(device, File(sd, "alpha.sqlitedb").path))
        assertNull(MyUtils.getStorageType(device, context.cacheDir.path))
    }

    @Test
    fun sequentialIdsCountOnAndListedMapsNeedOneOfTheirSubscriptions() {
        // Each call returns the next id, and the counter is kept in ImportActivity.importID.
        assertEquals(listOf(1, 2, 3), List(3) { MyUtils.sequentialID(context) })
        assertEquals(3, ImportActivity.importID)

        SubscrSimpleActivity.populateSubscriptionLists()
        // With the subscription lists filled and no purchase recorded, the Sydney map is licensed
        // but the Perth map is not.
        assertTrue(MyUtils.isLicensed("NSW Sydney geology", context))
        assertFalse(MyUtils.isLicensed("WA perth topo", context))
        // A subscription only licenses the maps mapped to it: the Victorian gold one does not open
        // the Perth map.
        AppTestSupport.prefs().edit().putBoolean(SubscrSimpleActivity.SKU_GOLDVIC, true).commit()
        assertFalse(MyUtils.isLicensed("WA perth topo", context))
        assertTrue(MyUtils.isLicensed("VIC gold", context))
        AppTestSupport.prefs().edit().putBoolean(SubscrSimpleActivity.SKU_WA_TENEMENTS, true).commit()
        assertTrue(MyUtils.isLicensed("WA perth topo", context))
        // A map mapped to an empty SKU list can never be licensed.
        SubscrSimpleActivity.mappings = mapOf("Unsold map" to emptyList())
        assertFalse(MyUtils.isLicensed("Unsold map", context))
    }

    @Test
    fun kmlValuesAreReadFromTextOrCdata() {
        val kml = """<kml><Placemark><name>Test quarry</name><description><![CDATA[<b>Sandstone</b>]]></description>
            <styleUrl/><Point><coordinates>151.18,-33.86,0</coordinates></Point>
            <ExtendedData><SchemaData><SimpleData name="rock">shale</SimpleData>
            </SchemaData></ExtendedData></Placemark></kml>"""
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml.byteInputStream())
        val placemark = doc.getElementsByTagName("Placemark").item(0) as org.w3c.dom.Element
        // Values come from the first element with the tag under the placemark, whether plain text
        // or CDATA. The CDATA markup comes back as raw text.
        assertEquals("Test quarry", MyUtils.getNodeValue("name", placemark))
        assertEquals("<b>Sandstone</b>", MyUtils.getNodeValue("description", placemark))
        assertEquals("151.18,-33.86,0", MyUtils.getNodeValue("coordinates", placemark))
        // An empty element and an absent one both give an empty string.
        assertEquals("", MyUtils.getNodeValue("styleUrl", placemark))
        assertEquals("", MyUtils.getNodeValue("Polygon", placemark))
        // This overload reads a given node's text directly.
        assertEquals("shale", MyUtils.getNodeValue(doc.getElementsByTagName("SimpleData").item(0)))
    }
}
