/*
 * Builds the contents of map marker info windows by filling one layout that the constructor
 * inflates once and that is reused for every marker. Rendering branches on the marker's tag:
 * GeoJSON features, LocationGPS points and plain markers each supply the title and snippet
 * differently. The photo count and the more-info hint are shown or hidden to match. Markers of the
 * first two kinds are also recorded in MainActivity fields as they open.
 */
package solutions.trilobite.geologymapslibrary

import android.text.SpannableString
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.data.geojson.GeoJsonFeature

import java.util.Locale

// custom info window contents for GeoJSON, GPS location and other map markers
class TeaserInfoWindowAdapter(activ: MainActivity) : GoogleMap.InfoWindowAdapter
{
    private val mContents: View
    private val teaser_trail_snippet: String

    override fun getInfoContents(marker: Marker): View? {
        // Stores the opening marker by tag type before rendering; any other tag leaves both fields
        // unchanged.
        if (marker.tag is GeoJsonFeature) MainActivity.geojsonMarker = marker else if (marker.tag is LocationGPS) MainActivity.locnMarker = marker
        render(marker, mContents)
        return mContents
    }

    // Returning null keeps the map's default window frame, which then asks getInfoContents for the
    // inside.
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    private fun render(marker: Marker, view: View) {
        val teaserImage = view.findViewById<ImageView>(R.id.ic_teaser)
        val numPhotosText = view.findViewById<TextView>(R.id.txt_num_photos)
        // The photo count appears only for non-GeoJSON markers when numPhotos is above zero; for
        // example, 3 shows "(3)".
        if (MainActivity.numPhotos > 0 && marker.tag !is GeoJsonFeature) {
            teaserImage.visibility = View.VISIBLE
            teaserImage.setImageResource(R.drawable.ic_photo_black_24dp)
            numPhotosText.visibility = View.VISIBLE
            numPhotosText.text = String.format(Locale.ENGLISH, "(%d)", MainActivity.numPhotos)
        } else {
            teaserImage.setImageDrawable(null)
            numPhotosText.text = ""
        }
        val title = when {
            marker.tag is GeoJsonFeature -> {
                // The title is read from MainActivity.geojsonTitle right after this call on the
                // feature.
                Geojson.setGeojsonTitleAndHtml(marker.tag as GeoJsonFeature, mContents.context)
                MainActivity.geojsonTitle!!
            }
            marker.tag is LocationGPS -> {
                MyUtils.limitString((marker.tag as LocationGPS).title, MainActivity.LIMIT_TITLE)
            }
            else -> {
                marker.title
            }
        }
        val titleUi = view.findViewById<TextView>(R.id.txt_teaser_title)
        if (title != null) {
            titleUi.text = title
        } else {
            titleUi.text = ""
        }
        val snippet = when (marker.tag) {
            is GeoJsonFeature -> {
                mContents.context.getString(R.string.teaser_trail_snippet)
            }
            is LocationGPS -> {
                MyUtils.limitString((marker.tag as LocationGPS).descr, MainActivity.LIMIT_DESCR)
            }
            else -> {
                marker.snippet
            }
        }
        val snippetUi = view.findViewById<TextView>(R.id.txt_teaser_snippet)
        if (snippet != null) {
            val snippetText = SpannableString(snippet)
            snippetUi.text = snippetText
        } else {
            snippetUi.text = ""
        }
        val moreInfoUi = view.findViewById<TextView>(R.id.txt_teaser_more_info)
        // More info shows only for a non-empty snippet other than the fixed trail snippet. GeoJSON
        // markers get exactly that text, so they never show it.
        if ((snippet != null) && (snippet != "") && (snippet != teaser_trail_snippet))
            moreInfoUi.visibility = View.VISIBLE
        else
            moreInfoUi.visibility = View.INVISIBLE
    }

    init
    {
        // Inflated without a parent; the same view is refilled for each marker.
        mContents = activ.layoutInflater.inflate(R.layout.teaser_info, null)
        teaser_trail_snippet = activ.getString(R.string.teaser_trail_snippet)
    }
}
