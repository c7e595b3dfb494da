package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import petrov.kristiyan.colorpicker.ColorPicker
import solutions.trilobite.geologymapslibrary.databinding.ActivityTrailorlocnBinding
import timber.log.Timber

/*
    This Activity is called by MainActivity
        to manage a trail or location.
    This uses activity_trailorlocn.xml.

    Intent variables received from Main:
    double north,south,east,west - bounds of current screen view
    boolean isTrail = trail else location
    boolean isNew - new location
    int index - of the feature being managed

    Setting up :
    - specify fonts for the layout view.
*/

class TrailOrLocationActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTrailorlocnBinding
    var context: Context? = null
    var screenBounds:
            LatLngBounds? = null
    var trail: TrailGPS? = null
    var location: LocationGPS? = null
    var isTrail = true // else location
    var isNew = false // new location
    var indexFeature = 0

    var btnColour: ImageButton? = null
    var hexColour: String? = null // for database
    var trailRemoved = false

    /*
        Get coordinates of the current screen.
    */
    private val screenLatLngBounds: LatLngBounds
        get() {
            // Missing extras default to 0.0, which collapses the bounds to the single point (0,0).
            val display_north = intent.getDoubleExtra("north", 0.0)
            val display_south = intent.getDoubleExtra("south", 0.0)
            val display_east = intent.getDoubleExtra("east", 0.0)
            val display_west = intent.getDoubleExtra("west", 0.0)
            // LatLngBounds rejects a south latitude greater than the north one. East may be less
            // than west, which covers a view that crosses the antimeridian.
            val northeast = LatLng(display_north, display_east)
            val southwest = LatLng(display_south, display_west)
            // Populating LatLngBounds class object with north-east and south-west
            // coordinates of the map
            return LatLngBounds(southwest, northeast)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("onCreate()")
        super.onCreate(savedInstanceState)

        binding = ActivityTrailorlocnBinding.inflate(layoutInflater)
        setContentView(binding.root)
        specifyFonts()
        context = applicationContext

        // Keyboard appears only if text is tapped.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The result is set to OK before anything else, so every way out of this screen (back, or
        // finish() after a delete) reports OK to the caller.
        setResult(Activity.RESULT_OK, Intent())

        // Is it a trail or location?
        isTrail = intent.getBooleanExtra("isTrail", true)

        // Trail or location
        btnColour = findViewById<ImageButton>(R.id.btnColour)

        if (isTrail) {
            // Manage trail (delete or share)
            supportActionBar!!.title = "Manage trail"
            btnColour!!.visibility = View.INVISIBLE // hide

            // trail refers to the same object held in MainActivity, so edits copied into it by
            // updateTitleDescMemory() are seen there without passing data back.
            trail = MainActivity.tappedTrail

            // Display trail title and description.
            binding.editTrailTitle.setText(if (trail?.title != null) trail?.title else "")
            binding.editTrailDescr.setText(if (trail?.descr != null) trail?.descr else "")
        } else {
            // Manage location. This also deals with a new location.
            supportActionBar!!.title = "Manage location"
            location = MainActivity.tappedLocn

            binding.editTrailTitle.setText(if (location?.title != null) location?.title else "")
            binding.editTrailDescr.setText(if (location?.descr != null) location?.descr else "")
            // A location with no colour takes the default colour without its leading character,
            // the same form used by the palette picker.
            hexColour = if (location?.hexColour != null) location?.hexColour else SQLiteTrails.defaultColour.substring(
                1
            )
            setBtnColourImage()

            checkForDuplicateLocn() // cautionary
        }

        // Passed from Main
        isNew = intent.getBooleanExtra("isNew", false)
        indexFeature = intent.getIntExtra("index", 0)

        // The bounds are captured once, at creation. Every share and bulk delete below uses the
        // map view as it was when this screen opened.
        screenBounds = screenLatLngBounds

        writeLabels()
    }

    /*
        Saves edits unless the feature has been deleted.
    */

    override fun onPause() {
        Timber.v("onPause()")
        // onPause() also runs before onDestroy(), so edits are saved twice. This only works
        // because isNew is cleared on the first save. trailRemoved stops a deleted feature from
        // being written back.
        if (!trailRemoved) {
            updateTitleDescMemory()
            updateTitleDescSqlite()
        }
        super.onPause()
    }

    /*
        Saves edits unless the feature has been deleted.
    */

    override fun onDestroy() {
        Timber.v("onDestroy()")
        if (!trailRemoved) {
            updateTitleDescMemory()
            updateTitleDescSqlite()
        }
        super.onDestroy()
    }

    fun checkForDuplicateLocn() {
        // Warn if another location with a different id sits at exactly the same coordinates
        for (item in MainActivity.locations) {
            if (item.coord.longitude == location!!.coord.longitude &&
                item.coord.latitude == location!!.coord.latitude
            ) {
                // The location being managed is itself in the list at the same coordinates, so
                // matching ids are skipped. The coordinates must be exactly equal, and the loop
                // stops after the first warning.
                if (item.id != location!!.id) {
                    alert("Warning: There is a duplicate location under this location - you should delete this location after copying the title and description.")
                    break
                }
            }
        }
    }

    /*
        Writes the current title and description to SQLite.
    */

    private fun updateTitleDescSqlite() {
        if (MainActivity.sqliteTrails != null) { // need this check as onPause may happen before sqlite initialised
            if (isTrail) {
                // The trail record is written from the in-memory trail, not from the text boxes,
                // so updateTitleDescMemory() must run first.
                MainActivity.sqliteTrails!!.updateTrailRecord(
                    trail!!.id, trail!!.title,
                    trail!!.descr
                )
            } else {
                val id = location!!.id
                // This is the same object as location while tappedLocn is unchanged; its coord is
                // written only when the record is first created.
                val coord = MainActivity.tappedLocn!!.coord // exactly where tapped
                var title = binding.editTrailTitle.text.toString()
                var descr = binding.editTrailDescr.text.toString()
                // isNew is cleared before the write, so the second save (onDestroy after onPause)
                // takes the update path instead of inserting the location again.
                if (isNew) {
                    // New location is written only once.
                    isNew = false
                    MainActivity.sqliteTrails!!.writeLocationRecord(
                        id,
                        title,
                        descr,
                        hexColour!!,
                        coord
                    )
                } else {
                    // update SQLite - find by id and update title and descr (assumes coord unchanged)
                    MainActivity.sqliteTrails!!.updateLocationRecord(
                        id,
                        title,
                        descr,
                        hexColour!!
                    )
                }
            }
        }
    }

    // ----------------------------------------------------------------------------
    /*
        Copies the edited title and description to the trail or location in memory.
    */

    private fun updateTitleDescMemory() {
        Timber.v("updateTitleDescMemory()")
        var title = binding.editTrailTitle.text.toString()
        var descr = binding.editTrailDescr.text.toString()
        if (isTrail) {
            trail!!.title = title
            trail!!.descr = descr
        } else {
            location!!.title = title
            location!!.descr = descr
            location!!.hexColour = hexColour!!
        }
    }

    // ----------------------------------------------------------------------------
    fun removeFeature(index: Int) {
        if (isTrail) {
            // An index past the end is ignored without any message.
            if (index < MainActivity.trails.size) {
                val track: TrailGPS =
                    MainActivity.trails.get(index)

                // remove Track from SQLite
                MainActivity.sqliteTrails!!.deleteTrail(track.id)

                // remove the polyline from the map
                track.removeTrailPlot()

                // Because the emptied trail stays in the list, the positions of the other trails
                // do not change. With no coords, it adds no rows to the CSV export.
                track.polyopts.clear()
                track.coords.clear()
                track.speeds.clear()
                // Track remains in trails but is emptied
            }
        } else {
            if (index < MainActivity.locations.size) {
                val locn: LocationGPS =
                    MainActivity.locations.get(index)
                // remove from database - a new location being managed has not been written to SQLite yet
                if (!isNew || index != indexFeature) MainActivity.sqliteTrails!!.deleteLocation(
                    locn.id
                )
                // removeAt() shifts every later location down by one. This is why DeleteFeatures()
                // walks from the highest index down.
                MainActivity.locations.removeAt(index)
            }
        }
    }

    // ----------------------------------------------------------------------------
    /*
        Always saves as a CSV file.
    */

    fun shareTrailsCSV() {
        updateTitleDescMemory() // get current for sharing

        // Format for .csv file with columns
        //  id,title,descr,longitude,latitude,speed,srid
        val dataCSV = ArrayList<String>().apply {
            add("id,title,descr,longitude,latitude,speed,srid\n")
        }

        for (track in MainActivity.trails) {
            if (track.intersectsScreen(screenBounds!!)) {
                // title and description only on the first row of each Track
                var firstRow = true

                var i = 0
                for (latlng in track.coords) {
                    // Speeds are read in step with coords, so speeds must hold at least as many
                    // entries as coords.
                    val speed: Float = track.speeds.get(i)
                    if (firstRow) { // and title/descr
                        // ensure no unwanted " breaks the quoting
                        val safeTitle = track.title.replace("\"","\'")
                        val safeDescr = track.descr.replace("\"", "\'")
                        // Only the first row of each trail carries the title and description;
                        // later rows leave those fields empty. For example, a 3-point trail gives
                        // `7,"Ridge","Walk",150.1,-33.2,1.5, 4326` and then two rows starting
                        // `7,,,`. 4326 is the EPSG code for WGS 84 longitude/latitude.
                        dataCSV.add(track.id.toString() + ",\"" + safeTitle + "\",\"" + safeDescr + "\"," + latlng.longitude + "," + latlng.latitude + "," + speed + ", 4326\n")
                        firstRow = false
                    } else {
                        dataCSV.add(track.id.toString() + ",,," + latlng.longitude + "," + latlng.latitude + "," + speed + ", 4326\n")
                    }
                    i += 1
                }
            }
        }
        shareTextAsFile(dataCSV, "AusGeoTravelMaps-trails-" + MyUtils.sequentialID(applicationContext!!) + ".csv", "text/csv")
    } // end shareTrailsCSV()

    // ----------------------------------------------------------------------------
    /*
        Always saves as a CSV file.
    */

    fun shareLocationsCSV() {
        updateTitleDescMemory() // get current for sharing

        // Format for .csv file
        //  id,title,descr,longitude,latitude,colour
        //  with all fields quoted
        val dataCSV = ArrayList<String>().apply {
            add("id,title,descr,longitude,latitude,colour\n")
        }

        for (location in MainActivity.locations) {
            // A location is exported only if its point lies inside the view; trails are kept if
            // they intersect it.
            if (screenBounds!!.contains(location.coord)) {
                // This always gives six decimals and no leading zero: 150.1 becomes "150.100000",
                // -33.25 becomes "-33.250000", and 0.5 becomes ".500000", with a '.' in any locale.
                val decimalFormat = DecimalFormat("###.000000", DecimalFormatSymbols(Locale.ENGLISH))
                val long = decimalFormat.format(location.coord.longitude)
                val lati = decimalFormat.format(location.coord.latitude)
                // ensure no unwanted " breaks the quoting
                val safeTitle = location.title.replace("\"","\'")
                val safeDescr = location.descr.replace("\"", "\'")
                dataCSV.add( "\"" + location.id + "\",\"" + safeTitle + "\",\"" + safeDescr + "\",\"" + long + "\",\"" + lati + "\",\"" + location.hexColour + "\"\n")
            }
        }
        shareTextAsFile(dataCSV, "AusGeoTravelMaps-locns-" + MyUtils.sequentialID(applicationContext!!) + ".csv", "text/csv")
    } // end shareLocationsCSV()

    // ----------------------------------------------------------------------------
    /*
        Colour pickers for a location.
    */

    fun tapBtnColour(view: View) {
        val colorPicker =
            ColorPicker(this)
        // set the palette to be used
        colorPicker.setColors(SQLiteTrails.palette)
        colorPicker.setColumns(4)
        colorPicker.setOnFastChooseColorListener(object :
            ColorPicker.OnFastChooseColorListener {
            override fun setOnFastChooseColorListener(position: Int, color: Int) {
                Timber.v("Color: " + color + ", Position: " + position)
                // The stored colour drops the leading character, the same form as the default set
                // in onCreate(). setBtnColourImage() depends on that form.
                hexColour = SQLiteTrails.palette.get(position)
                    .substring(1) // drop the leading character
                setBtnColourImage()
            }

            override fun onCancel() {
            }
        })
                .show()
    }

    /*
        Set image for btnColour.
    */

    private fun setBtnColourImage() {
        // drawable named after the colour, falling back to no_marker
        var colourResName = "circle_" + hexColour!!.lowercase(Locale.ENGLISH)
        // getIdentifier() returns 0 when no drawable has that name. The name is lower-cased with
        // Locale.ENGLISH so the default locale cannot change which letters it maps to.
        var resourceId = resources.getIdentifier(colourResName, "drawable", this.packageName)
        if (resourceId == 0) {
            btnColour!!.setImageResource(R.drawable.no_marker) // default
        } else {
            btnColour!!.setImageResource(resourceId)
        }
    }

    // ----------------------------------------------------------------------------
    // these buttons available in all manage pages (trail or location), so set CSV format dependent on isTrail
    fun onShareCSV1(view: View) {
        Timber.v("onShareCSV1()")
        // CSV1 always shares the type being managed and CSV2 the other type. writeLabels() swaps
        // the two captions to match.
        if (isTrail) shareTrailsCSV() else shareLocationsCSV()
    }

    fun onShareCSV2(view: View) {
        Timber.v("onShareCSV2()")
        if (isTrail) shareLocationsCSV() else shareTrailsCSV()
    }

    // ----------------------------------------------------------------------------
    fun onShareGEOJSON(view: View) {
        Timber.v("onShareGEOJSON()")
        updateTitleDescMemory() // get current for sharing

        /* top set of Features
        {
        "type" : "FeatureCollection",
        "features" : [
         */
        val data = ArrayList<String>().apply {
            add(
                "\n        {\n" +
                        "        \"type\" : \"FeatureCollection\",\n" +
                        "        \"features\" : [\n" +
                        "\n        "
            )
        }

        // One flag covers both loops, so commas separate every feature in a single array. For
        // example, two trails and one location give T , T , L with no leading comma.
        var first = true

        /*
        Within intersection test.
         */
        for (trail in MainActivity.trails) {
            if (trail.intersectsScreen(
                    // avoids off screen trails from being added
                    screenBounds!!
                )
            ) {
                if (first) { // don't output , before
                    first = false
                } else {
                    data.add("\n" + "," + "\n")
                }
                data.addAll(trail.geojson())
            }
        }

        /*
        Within intersection test.
         */
        for (locn in MainActivity.locations) {
            if (screenBounds!!.contains(locn.coord)) {
                if (first) { // don't output , before
                    first = false
                } else {
                    data.add("\n" + "," + "\n")
                }
                data.addAll(locn.geojson())
            }
        }

        // close features and FeatureCollection
        data.add("]}")
        shareTextAsFile(data, "AusGeoTravelMaps-" + MyUtils.sequentialID(applicationContext!!) + ".geojson", "application/vnd.geo+json")
    }

    // ----------------------------------------------------------------------------
    /*
    KML file structure
    1. Header
    2. Features - points and tracks
    3. Footer - closing tags
     */
    fun onShareTrailOrLocnKML(view: View) { // single trail or location
        updateTitleDescMemory() // get current for sharing
        // The header list is appended to in place, and the footer must come last.
        var dataKML = TrailGPS.KMLheader()
        var filename = ""
        if (this.isTrail) {
            filename = "AusGeoTravelMaps-trail-" + trail!!.id + ".kml"
            dataKML.addAll(trail!!.KMLtrail())
        } else {
            filename = "AusGeoTravelMaps-locn-" + location!!.id + ".kml"
            dataKML.addAll(location!!.kmlPoint())
        }

        // footer
        dataKML.add(TrailGPS.KMLfooter())
        shareTextAsFile(dataKML, filename, "application/vnd.google-earth.kml+xml")
    }

    // ----------------------------------------------------------------------------
    /*
    KML file structure
    1. Header
    2. Features - points and tracks
    3. Footer - closing tags
     */
    fun onShareTrailsAndLocationsKML(view: View) { // all trails and locations
        updateTitleDescMemory() // get current for sharing
        val data = TrailGPS.KMLheader()

        // trails on screen
        for (aTrail in MainActivity.trails) {
            if (aTrail.intersectsScreen(screenBounds!!)) // prevents off screen trails
                data.addAll(aTrail.KMLtrail())
        }

        // current trail, if it has more than one point and is on screen
        if (MainActivity.currentTrail != null) {
            val bounds: LatLngBounds? = MainActivity.currentTrail!!.calcedBounds
            // The trail being recorded is exported separately from the saved trails, and only once
            // it has at least two points.
            if (MainActivity.currentTrail!!.coords.size > 1 &&
                MainActivity.currentTrail!!.intersectsScreen(screenBounds!!)
            ) {
                data.addAll(MainActivity.currentTrail!!.KMLtrail())
            }
        }

        // locations
        for (location in MainActivity.locations) {
            if (screenBounds!!.contains(location.coord)) {
                data.addAll(location.kmlPoint())
            }
        }

        // footer
        data.add(TrailGPS.KMLfooter())
        shareTextAsFile(
            data,
            "AusGeoTravelMaps-" + MyUtils.sequentialID(applicationContext!!) + ".kml",
            "application/vnd.google-earth.kml+xml"
        )
    }

    // ----------------------------------------------------------------------------
    fun onDeleteFeature(view: View) {
        if (this.isTrail) {
            removeFeature(indexFeature)
        } else {
            removeFeature(indexFeature)
        }

        // Ensure any duplicate deletion does not occur on save.
        trailRemoved = true
        finish() // exit
    }

    fun onDeleteFeatures(view: View) {
        var prompt = ""
        var btn = ""
        if (isTrail) {
            prompt = "Delete ALL trails in the map view?"
            btn = "Delete trails"
        } else {
            prompt = "Delete ALL locations in the map view?"
            btn = "Delete locations"
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(prompt)
        builder.setMessage("These will be lost if you haven't backed them up as a CSV file.")
        // DeleteFeatures() runs only from this button; Cancel leaves everything unchanged.
        builder.setPositiveButton(btn,
            DialogInterface.OnClickListener { dialog, id -> // User clicked OK button
                DeleteFeatures()
            })
        builder.setNegativeButton("Cancel",
            DialogInterface.OnClickListener { dialog, id -> // User cancelled the dialog
            })

        // Create and show the AlertDialog
        builder.create().show()
    } // end onDeleteFeatures

    /*
        Data is lost but files using it may remain.
    */

    fun DeleteFeatures() {
        if (isTrail) {
            // delete high to low to work
            var i: Int = MainActivity.trails.size - 1
            while (i >= 0) {
                // only delete those in current screen
                if (MainActivity.trails.get(i)
                        .intersectsScreen(screenBounds!!)
                ) {
                    removeFeature(i)
                }
                i--
            }
        } else {
            var i: Int = MainActivity.locations.size - 1
            while (i >= 0) {
                if (screenBounds!!.contains(
                        MainActivity.locations.get(i).coord
                    )
                ) {
                    removeFeature(i)
                }
                i--
            }
        }

        // Ensure any duplicate deletion does not occur on save.
        trailRemoved = true
        finish() // exit
    } //end DeleteFeatures()

    // ----------------------------------------------------------------------------

    // Writes the lines to a file in the external cache and shares it through a chooser.
    fun shareTextAsFile(
        lines: List<String>,
        filename: String,
        mimetype: String
    ) {

        // File and Intent (needs to be in a local cache for other apps to see it when sharing)
        val writeFile: FileWriter
        // context is set in onCreate(), so sharing must happen after it. The external cache dir
        // must be covered by the FileProvider's configured paths, or getUriForFile() throws.
        val file = File(context!!.getExternalCacheDir(), filename)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdir()
        }
        // Any earlier share file with the same name is replaced.
        if (file.exists()) {
            file.delete()
        }
        try {
            writeFile = FileWriter(file)
            for (i in lines.indices) {
                writeFile.write(lines[i])
            }
            writeFile.flush()
            writeFile.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val uri =
            FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", file)
        Timber.v("PackageName: " + context!!.packageName + ".fileprovider")
        Timber.v("URI: " + uri.toString())

        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Gives the app chosen in the chooser read access to the content URI.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
        sharingIntent.type = mimetype

        startActivity(Intent.createChooser(sharingIntent, resources.getText(R.string.share_track)))
    } // end shareTextAsFile()

    // ----------------------------------------------------------------------------
    fun writeLabels() {

        if (isTrail) {
            binding.txtTrailTitle.text = resources.getText(R.string.trail_title)
            binding.txtTrailShare.text = resources.getText(R.string.trail_share)
            binding.txtShareTrailKML.text = resources.getText(R.string.trail_kml)
            binding.txtShareTrailsKML.text = resources.getText(R.string.trail_kmlall)
            binding.txtTrailDeletes.text = resources.getText(R.string.trail_delete)
            binding.txtTrailDelete.text = resources.getText(R.string.trail_del)
            binding.txtTrailsDelete.text = resources.getText(R.string.trail_delall)
            binding.txtShareCSV1.text = resources.getText(R.string.trail_csv)
            binding.txtShareCSV2.text = resources.getText(R.string.locn_csv)
            binding.txtShareGEOJSON.text = resources.getText(R.string.trail_geojson)
        } else {
            // format location coords as "Location [GPS: longitude,latitude]"
            val decimalFormat = DecimalFormat("###.000000")
            if (location != null) {
                val long = decimalFormat.format(location!!.coord.longitude)
                val lati = decimalFormat.format(location!!.coord.latitude)
                // Shows the coordinates with six decimals, for example "Location [GPS:
                // 150.100000,-33.250000]".
                binding.txtTrailTitle.text = "Location [GPS: " + long + "," + lati + "]"
            } else {
                binding.txtTrailTitle.text = resources.getText(R.string.locn_title)
            }
            binding.txtTrailShare.text = resources.getText(R.string.locn_share)
            binding.txtShareTrailKML.text = resources.getText(R.string.locn_kml)
            binding.txtShareTrailsKML.text = resources.getText(R.string.locn_kmlall)
            binding.txtTrailDeletes.text = resources.getText(R.string.locn_delete)
            binding.txtTrailDelete.text = resources.getText(R.string.locn_del)
            binding.txtTrailsDelete.text = resources.getText(R.string.locn_delall)
            binding.txtShareCSV1.text = resources.getText(R.string.locn_csv)
            binding.txtShareCSV2.text = resources.getText(R.string.trail_csv)
            binding.txtShareGEOJSON.text = resources.getText(R.string.locn_geojson)
        }
    }

    // ----------------------------------------------------------------------------
    fun specifyFonts() { // for Locn and Trail set-up

        // Uses findViewById(), so it must run after setContentView() in onCreate().
        findViewById<TextView>(R.id.txtTrailTitle).typeface =
            MainActivity.fontUbuntuMedium
        findViewById<TextView>(R.id.txtTrailDescr).typeface =
            MainActivity.fontUbuntuMedium
        findViewById<TextView>(R.id.txtTrailShare).typeface =
            MainActivity.fontUbuntuMedium
        findViewById<TextView>(R.id.txtTrailDeletes).typeface =
            MainActivity.fontUbuntuMedium
        findViewById<TextView>(R.id.txtShareTrailKML).typeface =
            MainActivity.fontUbuntu
        findViewById<TextView>(R.id.txtShareTrailsKML).typeface =
            MainActivity.fontUbuntu
        findViewById<TextView>(R.id.txtTrailDelete).typeface =
            MainActivity.fontUbuntu
        findViewById<TextView>(R.id.txtTrailsDelete).typeface =
            MainActivity.fontUbuntu
        findViewById<EditText>(R.id.editTrailTitle).typeface =
            MainActivity.fontUbuntu
        findViewById<EditText>(R.id.editTrailDescr).typeface =
            MainActivity.fontUbuntu
    } // end specifyFonts()

    // ----------------------------------------------------------------------------
    fun alert(message: String) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setTitle(MyUtils.getAppString(applicationContext, "app_name"))
        // A null listener means OK only dismisses the dialog.
        alertDialogBuilder.setNeutralButton("OK", null)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    } // end alert()

    companion object {
        private const val TAG = "TrailOrLocationActivity"
    }
} // end TrailOrLocationActivity class
