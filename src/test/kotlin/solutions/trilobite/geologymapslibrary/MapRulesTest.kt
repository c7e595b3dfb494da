/*
 * Checks how MBTilesProvider serves tiles and per-point unit information from the bundled MBTiles
 * files, and how the details screen and the scale bar present what it finds. Each test opens a
 * provider on an installed copy of a map, where initialise must return 0, and calls getTile before
 * any point query, as the map draws before it is tapped. Expected tile bytes are read straight
 * from the stub SQLite file by storedTile, so tile assertions compare against the file rather than
 * fixed bytes. Pixel checks decode both images to Bitmaps.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Intent
import android.graphics.BitmapFactory
import android.webkit.WebView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.TileProvider

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

import solutions.trilobite.geologymapslibrary.AppTestSupport.context
import solutions.trilobite.geologymapslibrary.AppTestSupport.idle
import solutions.trilobite.geologymapslibrary.AppTestSupport.install
import solutions.trilobite.geologymapslibrary.AppTestSupport.map
import solutions.trilobite.geologymapslibrary.AppTestSupport.startMain
import solutions.trilobite.geologymapslibrary.AppTestSupport.view

@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    /**
     * offTheMap lies at latitude -33.95, south of the -33.9 southern bound asserted below, so
     * every point query there must give null.
     */
    private val sandstone = LatLng(-33.85, 151.2)
    private val shale = LatLng(-33.85, 151.28)
    private val offTheMap = LatLng(-33.95, 151.2)

    @Before
    fun setUp() = AppTestSupport.reset()

    /**
     * Fails the test here, not at a later tile call, if the installed file cannot be opened.
     */
    private fun provider(name: String) = MBTilesProvider().apply {
        assertEquals(0, initialise(install("maps/$name").absolutePath, context))
    }

    // The stored tile_data of a tile (MBTiles rows count from the south).
    private fun storedTile(name: String, x: Int, y: Int, zoom: Int): ByteArray {
        // Opened read-only and apart from the provider, so the expected bytes do not depend on the
        // code under test.
        val db = android.database.sqlite.SQLiteDatabase.openDatabase("stubs/server/data/maps/$name", null,
            android.database.sqlite.SQLiteDatabase.OPEN_READONLY)
        // The row is flipped because MBTiles rows count from the south: at zoom 12, y 2457 becomes
        // 4096 - 1 - 2457 = 1638. The cursor is closed by use and the database after it.
        return db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
            arrayOf("$zoom", "$x", "${(1 shl zoom) - 1 - y}")).use { it.moveToFirst(); it.getBlob(0) }.also { db.close() }
    }

    private fun decode(data: ByteArray) = BitmapFactory.decodeByteArray(data, 0, data.size)

    @Test
    fun tilesComeFromTheFileOverZoomedFromTheirParentAndZoomOutPastTheLimit() {
        val mbx = provider("NSW_Sydney_geology.mbtiles")
        assertEquals(10, mbx.minimumZoom)
        assertEquals(12, mbx.maximumZoom)
        assertEquals(LatLngBounds(LatLng(-33.9, 151.1), LatLng(-33.8, 151.3)), mbx.bounds)

        // A tile at the maximum zoom comes back byte for byte as stored.
        assertArrayEquals(storedTile("NSW_Sydney_geology.mbtiles", 3767, 2457, 12), mbx.getTile(3767, 2457, 12).data)
        // NO_TILE is a shared sentinel, so identity is checked with assertSame.
        assertSame(TileProvider.NO_TILE, mbx.getTile(3000, 2457, 12))  // no data there

        // zoom 14: the part of the zoom-12 tile at (192, 64), 64 pixels square, enlarged 4 times, still a PNG
        val parentData = storedTile("NSW_Sydney_geology.mbtiles", 3768, 2458, 12)
        // Zoom 14 is two past the maximum, so each zoom-12 tile splits 4 x 4. Column 3768*4+3 is
        // the fourth child across, starting 3 * 64 = 192 pixels in. Row 2458*4+1 is the second
        // down, starting 64 pixels in.
        val over = mbx.getTile(3768 * 4 + 3, 2458 * 4 + 1, 14)
        assertEquals(256, over.width)
        // The first four bytes are the start of the image signature, so the child is encoded in
        // the same format as its parent.
        assertArrayEquals(parentData.copyOf(4), over.data!!.copyOf(4))
        val parent = decode(parentData)
        val child = decode(over.data!!)
        assertEquals(256, child.width)
        assertEquals(256, child.height)
        // Every third pixel of the 64-pixel square is sampled. Parent pixel (192+x, 64+y) becomes
        // a 4 x 4 block, read one pixel inside at (4x+1, 4y+1).
        for (x in 0 until 64 step 3) for (y in 0 until 64 step 3)
            assertEquals("pixel $x,$y", parent.getPixel(192 + x, 64 + y), child.getPixel(4 * x + 1, 4 * y + 1))
        // 12000 / 4 = 3000, the column that has no data at zoom 12, so children of an empty parent
        // are empty too.
        assertSame(TileProvider.NO_TILE, mbx.getTile(12000, 9833, 14))

        // up to 3 zooms past the maximum are over-zoomed; beyond that the zoom-out tile, wherever asked
        val zoomOut = mbx.getTile(60272, 39312, 16).data!!
        assertFalse(zoomOut.contentEquals(mbx.getTile(30136, 19656, 15).data!!))
        assertArrayEquals(zoomOut, mbx.getTile(0, 0, 16).data)
        mbx.close()
    }

    @Test
    fun teaserFullTipAndLithCodeAtAPointAndNoneOffTheMapOnAnOverlayOrWithoutATemplate() {
        val mbx = provider("NSW_Sydney_geology.mbtiles")
        assertTrue(mbx.isInteractive())
        mbx.getTile(3768, 2457, 12)  // the map draws before it is tapped
        // The teaser is two strings: the unit's title, then its lithology with the code in
        // brackets.
        assertEquals(listOf("Sydney Test Sandstone", "Quartz sandstone [TRI1]"), mbx.getTeaser(sandstone)!!.toList())
        assertEquals("TRI1", mbx.getLithCode(sandstone))
        // Asked after the sandstone lookups, getJsonVal answers with the state of that unit.
        assertEquals("NSW", mbx.getJsonVal("state"))
        assertEquals("TRI2", mbx.getLithCode(shale))
        assertTrue(mbx.getFullTip(shale)!!.startsWith("<h3>Sydney Test Shale</h3><hr /><br /><b>Lithology:</b>\nShale<br />"))
        assertNull(mbx.getTeaser(offTheMap))
        assertNull(mbx.getFullTip(offTheMap))
        assertNull(mbx.getLithCode(offTheMap))

        // past the maximum zoom the grid of the maximum zoom answers
        mbx.getTile(30144, 19656, 15)
        assertEquals("TRI2", mbx.getLithCode(shale))

        val overlay = provider("SYD_resources.mbtiles")
        overlay.getTile(3768, 2457, 12)
        // The resources overlay is not interactive and gives no teaser or details even after
        // drawing a tile.
        assertFalse(overlay.isInteractive())
        assertNull(overlay.getTeaser(sandstone))
        assertNull(overlay.getFullTip(sandstone))

        // a map whose metadata has no template has no teaser and no details
        val bare = File(MyUtils.getAppFolder(context.getString(R.string.maps_folder), context), "no_template.mbtiles")
        File("stubs/server/data/maps/NSW_Sydney_geology.mbtiles").copyTo(bare)
        android.database.sqlite.SQLiteDatabase.openDatabase(bare.path, null, 0).use { it.execSQL("DELETE FROM metadata WHERE name = 'template'") }
        val noTemplate = MBTilesProvider().apply { assertEquals(0, initialise(bare.absolutePath, context)) }
        noTemplate.getTile(3768, 2457, 12)
        assertNull(noTemplate.getTeaser(sandstone))
        assertNull(noTemplate.getFullTip(sandstone))
    }

    /**
     * Starts HTMLDetailsActivity with the given HTML and flag, and returns the HTML it last loaded
     * into its WebView.
     */
    private fun detailsHtml(html: String, trilobiteMap: Boolean): String {
        val intent = Intent(context, HTMLDetailsActivity::class.java).putExtra("html", html)
            .putExtra("title", "Sydney Test Sandstone").putExtra("trilobitemap", trilobiteMap)
        val details = Robolectric.buildActivity(HTMLDetailsActivity::class.java, intent).setup().get()
        return shadowOf(details.view<WebView>(R.id.web_full_info)).lastLoadDataWithBaseURL.data
    }

    @Test
    fun detailsDropAttributesWithNoValueOnTrilobiteMapsOnly() {
        val mbx = provider("NSW_Sydney_geology.mbtiles")
        mbx.getTile(3768, 2457, 12)
        val html = mbx.getFullTip(sandstone)!!
        // The full tip keeps a label with an empty value. Only the details screen drops it.
        assertTrue(html.contains("<b>Comments:</b>\n<br />"))  // comments is null in the map's data

        val shown = detailsHtml(html, true)
        assertFalse(shown.contains("Comments"))
        assertTrue(shown.startsWith("<h3>Sydney Test Sandstone</h3><hr /><br /><b>Lithology:</b>\nQuartz sandstone<br />"))
        for (kept in listOf("TRI1", "Middle Triassic", "<b>State:</b>\nNSW", "west of longitude 151.25"))
            assertTrue(kept, shown.contains(kept))

        // With the trilobitemap flag off the HTML is shown unchanged.
        assertEquals(html, detailsHtml(html, false))
        // This string has no newline after its labels, unlike the full tip's "<b>Label:</b>\n"
        // layout. It comes back unchanged even with the flag on.
        val short = "<b>Age:</b><br /><b>Code:</b><br />TRI1"
        assertEquals(short, detailsHtml(short, true))
    }

    @Test
    fun scaleBarShowsTheLongestRoundDistanceThatFitsForZoomAndLatitude() {
        val activity = startMain().get()
        val scaleBar = activity.view<MapScaleBar>(R.id.scaleBar)
        // 150 dp wide: 90% of it at the camera's ground resolution, rounded down to 1, 2 or 5 x 10^n metres
        for ((latitude, zoom, label) in listOf(Triple(0.0, 12f, "5 km"), Triple(0.0, 13f, "2 km"),
                Triple(0.0, 14f, "1 km"), Triple(60.0, 10f, "10 km"), Triple(-33.85, 15f, "500 m"))) {
            map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, 151.2), zoom))
            // The camera move reaches the scale bar only after pending work runs.
            idle()
            assertEquals("zoom $zoom at $latitude", label, scaleBar.label)
        }
        // metres holds the last case's distance as a number, 500 for the "500 m" label.
        assertEquals(500.0, scaleBar.metres, 0.0)
    }
}
