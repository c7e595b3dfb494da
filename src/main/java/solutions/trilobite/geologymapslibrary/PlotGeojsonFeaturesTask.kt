/*
 * Reads and parses a GeoJSON file on the calling thread into the shared companion layer, which
 * replaces any layer held before, and gives it red, clickable default styles. Map work is posted
 * to the UI thread. There, features outside the visible map region are dropped, the rest are
 * plotted, the wait dialog is closed and the plotted count is shown.
 */
package solutions.trilobite.geologymapslibrary

import android.graphics.Color
import android.widget.Toast

import com.google.maps.android.data.geojson.GeoJsonLayer

import java.io.File

import org.json.JSONObject

import solutions.trilobite.geologymapslibrary.MainActivity.Companion.GISINDEX
import solutions.trilobite.geologymapslibrary.MainActivity.Companion.geojsonFilename
import solutions.trilobite.geologymapslibrary.MainActivity.Companion.geojsonInMapView
import solutions.trilobite.geologymapslibrary.MainActivity.Companion.geojsonLayer
import solutions.trilobite.geologymapslibrary.MainActivity.Companion.geojsonPlots
import solutions.trilobite.geologymapslibrary.MyUtils.boxesIntersect
import solutions.trilobite.geologymapslibrary.MyUtils.createDisplayString

class PlotGeojsonFeaturesTask(
	private val activity: MainActivity,
	private val file: File
) : () -> Unit {

	override fun invoke() {
		/*
		 * Parse GeoJSON and Plot on Map
		 */
		/* Prepare GeoJSON layer */
		val fileContents = file.readText()
		// Invalid JSON throws here, before anything is posted to the UI thread.
		val json = JSONObject(fileContents)
		geojsonLayer = GeoJsonLayer(null, json)
		if (geojsonLayer == null) return

		/* Set default styling */geojsonLayer!!.defaultPolygonStyle.strokeColor =
			Color.RED
		geojsonLayer!!.defaultPolygonStyle.zIndex = GISINDEX.toFloat()
		geojsonLayer!!.defaultPolygonStyle.isClickable = true
		geojsonLayer!!.defaultLineStringStyle.color = Color.RED
		geojsonLayer!!.defaultLineStringStyle.zIndex = GISINDEX.toFloat()
		geojsonLayer!!.defaultPointStyle.alpha = 0.5f
		geojsonLayer!!.defaultPointStyle.title = createDisplayString(geojsonFilename, 30)
		@Suppress("SpellCheckingInspection")
		geojsonLayer!!.defaultPointStyle.snippet = "(tap here for more info)"

		// Counted before filtering, then decremented per removed feature, so the toast reports
		// only the plotted features.
		var featureCount = geojsonLayer!!.features.count()
		activity.runOnUiThread(Runnable {
			if (geojsonInMapView && activity.mMap != null) {
				/* We can remove any GeoJSON data that is not onscreen */
				val bounds = activity.mMap!!.projection.visibleRegion.latLngBounds
				// Walks backwards by index so that removing feature i does not shift the indices
				// still to be visited: with 5 features, 4 down to 0.
				for (i in featureCount - 1 downTo 0) {
					@Suppress("SpellCheckingInspection")
					val feature = geojsonLayer!!.features.elementAt(i)
					var fBounds = feature.boundingBox
					// Features without a stored bounding box get one computed from their geometry.
					if (fBounds == null) fBounds = Geojson.getLatLngBoundingBox(feature)
					// Runs only when GeoJSON is shown in the map view and a map exists; otherwise
					// every feature is plotted.
					if (!boxesIntersect(bounds, fBounds)) {
						geojsonLayer!!.removeFeature(feature)
						featureCount--
					}
				}
			}
			Geojson.plot(geojsonLayer, geojsonPlots, activity.mMap)
			// waitDialog may be null, in which case nothing is dismissed.
			activity.waitDialog?.dismiss()
			Toast.makeText(
				activity.context, "Plotted " + featureCount + " features",
				Toast.LENGTH_LONG
			).show()
		})
	}
}
