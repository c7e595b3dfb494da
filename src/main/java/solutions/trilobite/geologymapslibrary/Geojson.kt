/*
 * Draws the features of a GeoJSON layer on a GoogleMap and builds the title and HTML text shown
 * for a feature, with helpers for bounds and for the feature files on disk. plot first clears the
 * shapes held in MainActivity.geojsonPlots. It then sends each feature, by geometry type, to
 * plotPoint, plotPolyline or plotPolygon, and each of these tags its map object with the feature
 * and appends it to the plots list. setGeojsonTitleAndHtml caches its Mustache templates in
 * MainActivity fields, and clearPlot empties them, so templates are rebuilt after each plot. The
 * bounds helpers flatten geometry coordinates into a LatLngBounds.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Context
import android.graphics.Color

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.data.Feature
import com.google.maps.android.data.Geometry
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonGeometryCollection
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template

import java.io.File
import java.io.FilenameFilter
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

object Geojson {

	/**
	 * Removes each Marker, Polyline or Polygon in plots from the map and then empties the list, so
	 * items of any other type are only dropped from the list. It also resets both template
	 * strings, so the next setGeojsonTitleAndHtml call builds them again.
	 */
	fun clearPlot(plots: ArrayList<Any>) {

		MainActivity.geojsonMarker = null
		for (plot in plots) {
			when (plot) {
				is com.google.android.gms.maps.model.Marker -> {
					plot.remove()
				}
				is com.google.android.gms.maps.model.Polyline -> {
					plot.remove()
				}
				is com.google.android.gms.maps.model.Polygon -> {
					plot.remove()
				}
			}
		}
		plots.clear()
		MainActivity.geojsonTitleMustache = ""
		MainActivity.geojsonHtmlMustache = ""
	}

	/**
	 * Nothing is drawn and nothing is cleared when either the layer or the map is null.
	 */
	fun plot(geojsonLayer: com.google.maps.android.data.geojson.GeoJsonLayer?, plots: ArrayList<Any>, mMap: GoogleMap?) {

		if (geojsonLayer == null) { // failsafe
			return
		}

		if (mMap == null) {
			return
		}

		// Clears the list held in MainActivity rather than the plots argument, and it also empties
		// the cached templates.
		clearPlot(MainActivity.geojsonPlots) // stop repeat plotting

		for (feature in geojsonLayer.features) {
			val geom = feature.geometry
			// An unrecognised type, including GeometryCollection, is skipped; later features are
			// still drawn.
			if (geom.geometryType == "Point") {
				plotPoint(feature, geom as com.google.maps.android.data.geojson.GeoJsonPoint, mMap, plots)
			} else if (geom.geometryType == "MultiPoint") {
				val multiPoint = geom as com.google.maps.android.data.geojson.GeoJsonMultiPoint
				// Each point gets its own marker tagged with the same feature, so every one of
				// them leads back to that feature.
				for (point in multiPoint.points) {
					plotPoint(feature, point, mMap, plots)
				}
			} else if (geom.geometryType == "LineString") {
				plotPolyline(feature, geom as com.google.maps.android.data.geojson.GeoJsonLineString, mMap, plots)
			} else if (geom.geometryType == "MultiLineString") {
				val multiLine = geom as com.google.maps.android.data.geojson.GeoJsonMultiLineString
				for (line in multiLine.lineStrings) {
					plotPolyline(feature, line, mMap, plots)
				}
			} else if (geom.geometryType == "Polygon") {
				plotPolygon(feature, geom, mMap, plots)
			} else if (geom.geometryType == "MultiPolygon") {
				// Each member polygon becomes a separate map polygon carrying the same feature
				// tag.
				for (poly in (geom as com.google.maps.android.data.geojson.GeoJsonMultiPolygon).polygons) {
					plotPolygon(feature, poly, mMap, plots)
				}
			} else {
				//unknown geometry type
				continue
			}
		}

	}

	private fun plotPoint(feature: Feature, geom: com.google.maps.android.data.geojson.GeoJsonPoint, mMap: GoogleMap, plots: ArrayList<Any>) {

		val point = geom.coordinates

		// The 0.5, 0.5 anchor centres the icon on the coordinate instead of placing its bottom
		// edge there.
		val oMarker = mMap.addMarker(
				com.google.android.gms.maps.model.MarkerOptions()
						.position(point)
						.anchor(0.5f, 0.5f)
						.zIndex(MainActivity.GISINDEX)
		)
		//using a custom icon
		oMarker!!.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.mymarker))
		// The tag lets the GeoJSON feature be read back from the map object.
		oMarker.tag = feature

		plots.add(oMarker)

	}

	private fun plotPolyline(feature: Feature, geom: com.google.maps.android.data.geojson.GeoJsonLineString, mMap: GoogleMap, plots: ArrayList<Any>) {

		// Sizes are in pixels scaled by density; at density 2.0 this gives a 6 px line with 12 px
		// dashes and 6 px gaps.
		val stroke = (3f) * MainActivity.screenDensity
		val pattern = listOf(
				com.google.android.gms.maps.model.Dash((6f) * MainActivity.screenDensity),
				com.google.android.gms.maps.model.Gap((3f) * MainActivity.screenDensity)
		)

		val olp = mMap.addPolyline(
				com.google.android.gms.maps.model.PolylineOptions()
						.addAll(geom.coordinates)
						.color(Color.RED)
						.zIndex(MainActivity.GISINDEX)
						.clickable(true)
						.width(stroke)
						.pattern(pattern)
		)
		olp!!.tag = feature
		plots.add(olp)

	}

	private fun plotPolygon(feature: Feature, geom: Geometry<*>, mMap: GoogleMap, plots: ArrayList<Any>) {

		val stroke = (2f) * MainActivity.screenDensity

		// Ring 0 is the outer boundary and every later ring is a hole, so a polygon with three
		// rings gets one outline and two holes. A fill alpha of 64 out of 255 gives roughly a
		// quarter-opaque red.
		val opoly = com.google.android.gms.maps.model.PolygonOptions()
		opoly
				.addAll((geom as com.google.maps.android.data.geojson.GeoJsonPolygon).coordinates[0])
				.strokeColor(Color.RED)
				.zIndex(MainActivity.GISINDEX)
				.clickable(true)
				.fillColor(Color.argb(64, 255, 0, 0))
				.strokeWidth(stroke)

		if (geom.coordinates.size > 1) {
			for (i in 1 until geom.coordinates.size) {
				opoly.addHole(geom.coordinates[i])
			}
		}

		val olp = mMap.addPolygon(opoly)
		olp!!.tag = feature
		plots.add(olp)

	}

	/**
	 * Builds title and HTML templates once per plot, either from a JSON override file or from the
	 * feature's property keys. It then renders both against this feature's properties into
	 * MainActivity.geojsonTitle and geojsonHtml.
	 */
	fun setGeojsonTitleAndHtml(feature: Feature, context: Context) {

		//lookup by name in the same folder; if that file holds JSON with "title" and "attribs" mustache templates, use those instead of defaults
		val templatePath = MyUtils.getAppFolderName(context.getString(R.string.features_folder), context) + "/" + MainActivity.geojsonFilename.replace(".geojson", ".mustache", false)
		var bOverrideFound = false
		var templateFile = File(templatePath)
		// Templates are only rebuilt while the HTML template is empty, which is the state
		// clearPlot leaves behind.
		if (MainActivity.geojsonHtmlMustache == "") {

			if (templateFile.exists()) {
				val contents = templateFile.readText(Charsets.UTF_8)
				try {
					val obj = JSONObject(contents)
					MainActivity.geojsonTitleMustache = obj.getString("title")
					MainActivity.geojsonHtmlMustache = obj.getString("attribs")
					// If either key is missing, getString throws JSONException, so the defaults
					// below are built instead.
					bOverrideFound = true // only if success
				} catch (e: JSONException) {
					//invalid data
				}
			}

			if (!bOverrideFound) {
				// read all key/value pairs/columns
				for (key in feature.propertyKeys) {
					if (key == "gml_id") { // ignorable
						continue
					}
					// For example, key "age" adds "<b>age</b>: {{{age}}}<br />\n". Triple braces
					// make Mustache insert the value without HTML escaping.
					MainActivity.geojsonHtmlMustache += "<b>" + key + "</b>: {{{" + key + "}}}<br />\n"
					if (MainActivity.geojsonTitleMustache == "") {
						// The first key named title or name, in any letter case, becomes the title
						// template.
						if (key.lowercase(Locale.ENGLISH) == "title" || key.lowercase(Locale.ENGLISH) == "name") {
							MainActivity.geojsonTitleMustache = "{{{" + key + "}}}"
						}
					}
				}
				if (MainActivity.geojsonTitleMustache == "") {
					// With no such key, the title falls back to the filename passed through
					// MyUtils.createDisplayString with 30.
					MainActivity.geojsonTitleMustache = MyUtils.createDisplayString(MainActivity.geojsonFilename, 30)
				}

				// save this default for future use, unless a template file is there but unreadable
				val fileAsJson = JSONObject()

				fileAsJson.accumulate("title", MainActivity.geojsonTitleMustache)
				fileAsJson.accumulate("attribs", MainActivity.geojsonHtmlMustache)

				// Writing the defaults means the next load of this file takes the override path
				// above. A file that is there is the user's, and is never overwritten.
				if (!templateFile.exists()) templateFile.writeText(fileAsJson.toString(), Charsets.UTF_8)

			}
		}

		//then use them (append origin single-file name at html plus a horizontal-rule/break line)
		val map = hashMapOf<String?, String?>()
		for (key in feature.propertyKeys) {
			// Null properties become empty strings. The "n/a" default therefore shows only for
			// template keys this feature does not have, such as keys from an override file.
			map[key] = feature.getProperty(key) ?: "" // handle nulls
		}

		var ts: Template = Mustache.compiler().defaultValue("n/a").compile(MainActivity.geojsonTitleMustache)
		MainActivity.geojsonTitle = ts.execute(map)
		Timber.v("Geojson title: " + MainActivity.geojsonTitle)

		ts = Mustache.compiler().defaultValue("n/a").compile(MainActivity.geojsonHtmlMustache)
		MainActivity.geojsonHtml = ts.execute(map)
		// The filename display string and a horizontal rule are placed ahead of the attribute
		// lines.
		MainActivity.geojsonHtml = MyUtils.createDisplayString(MainActivity.geojsonFilename, 30) + "<hr />" + MainActivity.geojsonHtml
		Timber.v("Geojson HTML: " + MainActivity.geojsonHtml)
	}

	/**
	 * A GeometryCollection is expanded one level and every other geometry is read directly. If no
	 * point is collected, LatLngBounds.Builder.build throws IllegalStateException.
	 */
	fun getLatLngBoundingBox(feature: GeoJsonFeature): LatLngBounds {
		var latLngPoints = mutableListOf<LatLng>()

		if (feature.hasGeometry()) {
			val geom = feature.geometry
			if (geom.geometryType == "GeometryCollection") {
				val geomCollection =
					feature.geometry as GeoJsonGeometryCollection
				for (geometry in geomCollection.geometries) {
					// Obtain the LatLng points from each of the geometry objects.
					latLngPoints.addAll(getCoordinatesFromGeometry(geometry))
				}
			} else {
				latLngPoints.addAll(getCoordinatesFromGeometry(geom))
			}
		}
		val builderLatLngBounds = LatLngBounds.builder()
		for (latLng in latLngPoints) {
			builderLatLngBounds.include(latLng)
		}
		return builderLatLngBounds.build()
	}

	/**
	 * Polygon results include the points of hole rings as well as the outer ring. Any type not
	 * listed, including GeometryCollection, yields an empty list.
	 */
	fun getCoordinatesFromGeometry(geometry: Geometry<*>): List<LatLng> {
		val latLngPoints: MutableList<LatLng> = java.util.ArrayList<LatLng>()
		when (geometry.geometryType) {
			"Point" -> latLngPoints.add((geometry as com.google.maps.android.data.geojson.GeoJsonPoint).coordinates)
			"LineString" -> latLngPoints.addAll((geometry as com.google.maps.android.data.geojson.GeoJsonLineString).coordinates)
			"Polygon" -> for (coord in (geometry as com.google.maps.android.data.geojson.GeoJsonPolygon).coordinates) {
				latLngPoints.addAll(coord)
			}
			"MultiPoint" -> for (point in (geometry as com.google.maps.android.data.geojson.GeoJsonMultiPoint).points) {
				latLngPoints.add(point.coordinates)
			}
			"MultiLineString" -> for (lineString in (geometry as com.google.maps.android.data.geojson.GeoJsonMultiLineString).lineStrings) {
				latLngPoints.addAll(lineString.coordinates)
			}
			"MultiPolygon" -> for (polygon in (geometry as com.google.maps.android.data.geojson.GeoJsonMultiPolygon).polygons) {
				for (latLngPolygon in polygon.coordinates) {
					latLngPoints.addAll(latLngPolygon)
				}
			}
		}
		return latLngPoints
	}

	fun geojsonFileExists(baseName: String, context: Context): Boolean {
		val dir = MyUtils.getAppFolderName(context.getString(R.string.features_folder), context)

		// baseName is appended as given, so it must already carry its extension.
		val file = File("$dir/${baseName}")
		return file.exists()

	}

	//lists the .geojson files in the features folder, sorted by name ignoring case
	fun getGeojsonFilesList(ctx: Context): List<File> {
		val arr = mutableListOf<File>()
		val folder = MyUtils.getAppFolder(ctx.getString(R.string.features_folder), ctx)
		// A null folder, or a null result from listFiles, raises NullPointerException here. It is
		// caught, and an empty list is returned.
		try {
			val fileList = folder!!.listFiles(FilenameFilter { dir, name ->
				if (name.endsWith(".geojson")) {
					val filePathString = dir.absolutePath + "/" + name
					val file = File(filePathString)
					!file.isDirectory
				} else {
					false
				}
			})

			arr.addAll(fileList)
		} catch (e: java.lang.NullPointerException) {
		}

		// Because case is ignored, "a.geojson" sorts before "B.geojson".
		arr.sortWith(Comparator { f1, f2 -> f1.name.compareTo(f2.name, ignoreCase = true) })
		return arr.toList()
	}


}
