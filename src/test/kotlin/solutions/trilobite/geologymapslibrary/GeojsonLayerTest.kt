/*
 * Checks plotting a GeoJSON file from the features folder on the map screen, what a tapped feature
 * shows, and the in-view-only menu setting. plot picks the first layer in the GeoJSON spinner and
 * waits for the toast that reports how many features were plotted. Features are found as markers
 * whose tag is a Feature with a matching name property. The teaser is the map's info window, and
 * clicking it starts the details screen with an html extra. The template used for teaser and
 * details is either the layer's own mustache file or a default one that the app writes beside the
 * GeoJSON.
 */
package solutions.trilobite.geologymapslibrary

import android.widget.Spinner
import android.widget.TextView

import com.google.android.gms.maps.model.Marker
import com.google.maps.android.data.Feature

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

import solutions.trilobite.geologymapslibrary.AppTestSupport.context
import solutions.trilobite.geologymapslibrary.AppTestSupport.idle
import solutions.trilobite.geologymapslibrary.AppTestSupport.install
import solutions.trilobite.geologymapslibrary.AppTestSupport.map
import solutions.trilobite.geologymapslibrary.AppTestSupport.startMain
import solutions.trilobite.geologymapslibrary.AppTestSupport.view
import solutions.trilobite.geologymapslibrary.AppTestSupport.waitFor

// The GeoJSON data layer (and the menu's in-view setting).
@RunWith(RobolectricTestRunner::class)
class GeojsonLayerTest {
    @Before
    fun setUp() = AppTestSupport.reset()

    private fun plot(main: MainActivity, expected: String) {
        // Position 0 means no layer, so 1 is the first file in the features folder.
        main.view<Spinner>(R.id.geojson_spinner).setSelection(1)
        waitFor(expected) { ShadowToast.getTextOfLatestToast() == expected }
        // The progress dialog must already be dismissed once the result toast appears.
        assertFalse(main.waitDialog!!.isShowing)
    }

    private fun marker(main: MainActivity, name: String): Marker =
        map(main).markers.first { (it.tag as? Feature)?.getProperty("name") == name }

    private fun teaserTitle(main: MainActivity) =
        map(main).infoWindowView!!.findViewById<TextView>(R.id.txt_teaser_title).text.toString()

    // The details screen the teaser opens: its html extra.
    private fun detailsHtml(main: MainActivity): String {
        // Clicking the info window starts the details screen for a result; its intent carries the
        // html to show.
        map(main).performInfoWindowClick(map(main).infoWindowMarker!!)
        return shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("html")!!
    }

    @Test
    fun aDataLayerIsPlottedAndATappedFeatureShowsItsTeaserAndDetails() {
        val file = install("features/sydney_outcrops.geojson", "features_folder")
        val main = startMain().get()
        // The spinner entry is the file name without its extension and with underscores turned
        // into spaces.
        assertEquals("sydney outcrops", main.view<Spinner>(R.id.geojson_spinner).adapter.getItem(1))
        plot(main, "Plotted 5 features")
        // The file's 5 features are three points, one line and one polygon; each geometry type
        // lands in its own kind of map object.
        assertEquals(3, map(main).markers.size)
        assertEquals(1, map(main).polylines.size)
        assertEquals(1, map(main).polygons.size)

        map(main).performMarkerClick(marker(main, "Test quarry"))
        assertEquals("Test quarry", teaserTitle(main))
        // the default template, made from the feature's properties, is saved beside the file
        val template = JSONObject(File(file.parentFile, "sydney_outcrops.mustache").readText())
        assertEquals("{{{name}}}", template.getString("title"))
        assertTrue(template.getString("attribs").contains("<b>rock</b>: {{{rock}}}<br />\n"))
        val html = detailsHtml(main)
        // The details begin with the layer's display name and a rule, followed by the template's
        // attributes filled with the feature's values.
        assertTrue(html.startsWith("sydney outcrops<hr />"))
        assertTrue(html.contains("<b>rock</b>: Quartz sandstone<br />"))

        // a polygon's teaser goes with the layer
        map(main).performPolygonClick(map(main).polygons.single())
        // Clicking a polygon, which has no marker of its own, still opens a teaser.
        assertTrue(teaserTitle(main).isNotEmpty())
        // Choosing no layer removes every feature and closes an open teaser, so none of the
        // layer's objects stays on the map.
        main.view<Spinner>(R.id.geojson_spinner).setSelection(0)
        idle()
        assertNull(map(main).infoWindowMarker)
        assertTrue(map(main).markers.none { it.tag is Feature })
        assertTrue(map(main).polylines.isEmpty() && map(main).polygons.isEmpty())
    }

    @Test
    fun featuresAfterAnUnplottableGeometryArePlottedAndABrokenTemplateFileIsKept() {
        val dir = MyUtils.getAppFolder(context.getString(R.string.features_folder), context)!!.apply { mkdirs() }
        // the layer's features come in no fixed order: an unknown geometry among fifteen points
        val points = (0 until 15).joinToString(",") {
            """{"type": "Feature", "properties": {"name": "P$it"}, "geometry": {"type": "Point", "coordinates": [151.2, -33.8$it]}}"""
        }
        // 16 features in all: one GeometryCollection, which yields no marker, plus 15 points. All
        // 16 are counted, and the 15 points are still plotted.
        File(dir, "mixed.geojson").writeText("""{"type": "FeatureCollection", "features": [{"type": "Feature", "properties": {},
            "geometry": {"type": "GeometryCollection", "geometries": [{"type": "Point", "coordinates": [151.2, -33.85]}]}}, $points]}""")
        // A template that is not valid JSON. The default template is used instead, and the file is
        // left as it was.
        val template = File(dir, "mixed.mustache").apply { writeText("{ broken") }
        val main = startMain().get()
        plot(main, "Plotted 16 features")
        assertEquals(15, map(main).markers.size)
        map(main).performMarkerClick(marker(main, "P7"))
        assertEquals("P7", teaserTitle(main))  // the default template
        assertEquals("{ broken", template.readText())
    }

    @Test
    fun inViewOnlyDropsFarFeaturesAndTheLayersOwnTemplateIsUsed() {
        install("maps/NSW_Sydney_geology.mbtiles")
        install("features/sydney_outcrops.geojson", "features_folder")
        val template = install("features/sydney_outcrops.mustache", "features_folder")
        val original = template.readText()
        val main = startMain().get()
        main.view<Spinner>(R.id.layers_spinner).setSelection(1)
        waitFor("Sydney map") { map(main).tileOverlays.isNotEmpty() }

        // the menu's last item: only features in view
        val menu = main.view<Spinner>(R.id.spnMenu)
        // The menu's last item toggles the in-view-only setting; selecting it again below turns
        // the setting off.
        menu.setSelection(menu.adapter.count - 1)
        idle()
        assertTrue(MainActivity.geojsonInMapView)
        assertEquals("Data layers: only features in view (on)", menu.adapter.getItem(menu.adapter.count - 1))

        // With only features in view counted, 4 of the file's 5 remain; the far point is dropped.
        plot(main, "Plotted 4 features")
        assertTrue(map(main).markers.none { (it.tag as? Feature)?.getProperty("name") == "Far test point" })
        map(main).performMarkerClick(marker(main, "Test outcrop"))
        assertEquals("Test outcrop", teaserTitle(main))
        val html = detailsHtml(main)
        // The layer's own template gives its own labels, and a missing property fills in as empty.
        assertTrue(html.contains("<b>Kind</b>: outcrop<br />\n<b>Rock</b>: Shale<br />\n<b>Notes</b>: <br />"))
        // A layer that brings its own template does not have it overwritten by a default.
        assertEquals(original, template.readText())

        map(main).performPolylineClick(map(main).polylines.single())
        assertEquals("Test fault", teaserTitle(main))

        menu.setSelection(menu.adapter.count - 1)
        idle()
        assertFalse(MainActivity.geojsonInMapView)
    }
}
