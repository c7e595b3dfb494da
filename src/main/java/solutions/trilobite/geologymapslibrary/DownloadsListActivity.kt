/*
 * Shows a browsable list of downloadable maps, geojson layers, web links and sub-lists, built from
 * a JSON document fetched with Volley. onCreate opens the secure preferences and starts the fetch;
 * the response picks the list kind and calls createList, which fills mapsList and attaches a
 * DownloadsList adapter to the ListView. Each row's state (INSTALL, UPDATE, Installed) comes from
 * comparing local files with the sizes in the JSON. Taps open DownloadMapActivity, a browser or
 * another instance of this activity, and the delete button goes through confirmAndDelete, which
 * also resets MainActivity's layer state when the deleted file is in use.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.github.rtoshiro.secure.SecureSharedPreferences

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * One instance shows one list; a "json" row starts a new instance with a "url" extra instead of
 * reloading this one.
 */
class DownloadsListActivity : AppCompatActivity() {

    /**
     * The three values pick which JSON keys are read ("description" or "title") and which entries
     * are filtered in createList, the click listener and getView.
     */
    val STD_LIST   = 3 //  standard maps
    val GSNSW_LIST = 2 //  NSW maps      [Statewide]
    val TOP_LIST   = 1 //  holding page with link to others    [list]

    private var list: ListView? = null
    private var maps: JSONArray? = null
    /**
     * Opened in onCreate; the editor has auto-commit turned off, so confirmAndDelete calls apply()
     * after each put.
     */
    private var pref: SecureSharedPreferences? = null
    private var prefEditor: SecureSharedPreferences.Editor? = null
    /**
     * One record per row, in display order. The same ArrayList object is handed to the adapter, so
     * removals in confirmAndDelete show up after notifyDataSetChanged.
     */
    private val mapsList = ArrayList<JSONObject>()
    /**
     * Stays STD_LIST when opened with a "url" extra whose response uses the "list" key. requestJSON
     * switches it to TOP_LIST when there is no extra, and to GSNSW_LIST when the response has
     * "Statewide".
     */
    private var listType = STD_LIST
    /**
     * Every row of a GSNSW_LIST uses this one thumbnail, because those records are not read for a
     * "thumbnail" key.
     */
    private val nswThumbnail = "http://thumbnails.example/gsnsw.png"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_downloadslist)

        Timber.v("onCreate()")

        // Must run before the fetch starts, since confirmAndDelete uses prefEditor with the
        // non-null assertion.
        pref = SecureSharedPreferences(applicationContext, "SECURE_PREFS_KEY")
        prefEditor = pref!!.edit()
        prefEditor!!.setAutoCommit(false)

        getJSON()
    }

    override fun onDestroy() {
        Timber.v("onDestroy()")
        // Drops pending thumbnail requests on the shared queue so their listeners don't set
        // bitmaps on views of a destroyed activity, then restarts the queue for other screens.
        VolleyRequestQueue.getInstance(applicationContext).cancelAllRequests()
        VolleyRequestQueue.getInstance(applicationContext).restart()

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        Timber.v("onPause()")
    }

    override fun onResume() {
        super.onResume()
        Timber.v("onResume()")
    }

    /**
     * Runs once, from the Volley response, after maps and listType are set. Copies the entries
     * that pass the filter for listType into mapsList, gathers their base file names, and for a
     * TOP_LIST adds local .mbtiles and .geojson files not already listed. Then binds the adapter
     * and click handling. A JSONException in the loop returns before any adapter is attached, so
     * the screen stays empty.
     */
    private fun createList() {
        val list = ArrayList<String>()
        try {
            var i = 0
            // The heading takes the first row and the loop starts at index 1, so entry 0 of the
            // "Statewide" array is not shown.
            if (listType == GSNSW_LIST) {  // add a heading entry to list
                val mapRec = JSONObject("{\"name\":\"Geological Survey of NSW maps\"," +
                        "\"title\":\"Geological/geophysical phone maps created by the GSNSW\"," +
                        "\"type\":\"heading\"}")
                mapsList.add(mapRec)
                i = 1
            }
            while (i < maps!!.length()) {
                var add = false
                // TOP_LIST keeps an entry unless its name contains "data layers"; those entries
                // are kept only when LeakCanaryApp.enableGeojson is set.
                if ((listType == TOP_LIST))
                    if ((!maps!!.getJSONObject(i).get("name").toString().contains("data layers") || LeakCanaryApp.enableGeojson))
                        add = true
                // STD_LIST keeps every entry; GSNSW_LIST keeps all entries whose title lacks
                // "Renewable energy".
                when (listType) {
                    STD_LIST -> add = true
                    GSNSW_LIST -> add = !maps!!.getJSONObject(i).get("title").toString().contains("Renewable energy") //  exclude renewable energy maps
                }
                if (add) {
                    mapsList.add(maps!!.getJSONObject(i))
                    // An entry without "url" (for example a heading) throws here; the record is
                    // already in mapsList, only its file name is left out of the local name list.
                    try {
                        val filename = MyUtils.getBaseFileName(mapsList[mapsList.size - 1].get("url").toString())
                        list.add(filename)
                        Timber.v(filename)
                    } catch (ignored: Exception) {
                    }

                }
                i++
            }
        }
        catch (e: JSONException) {
            e.printStackTrace()
            return
        }

        // include any maps downloaded from another list that are not yet in this list
        MyUtils.refreshMapFoldersList(applicationContext)
        var mapFiles = MyUtils.getMapFilesList(applicationContext)
        var geoFiles = Geojson.getGeojsonFilesList(applicationContext)
        val allFiles = mapFiles!!.toTypedArray() + geoFiles.toTypedArray()
        // Only the top list gathers local files, so files downloaded from a sub-list appear at the
        // top level.
        if (listType == TOP_LIST) {
            var localHeadings = 0
            for (f in allFiles) {
                val n = f.name
                val p = f.absolutePath
                val s = MyUtils.createDisplayString(f.name, 30)
                // An .mbtiles file whose name matches a remote entry's base file name is skipped,
                // since that entry already shows it; e.g. "Cobar.mbtiles" listed remotely does not
                // appear again here. Every .geojson file is a candidate.
                if ((f.extension == "mbtiles" && !list.contains(n)) || f.extension=="geojson") {
                    // Names ending in "_.geojson" are the downloaded copies of remote layers (see
                    // the delete handler), so they are not listed as imported files.
                    if (f.extension == "geojson" && n.contains("_.geojson")) continue
                    try {
                        // localHeadings makes sure the heading is inserted once, just before the
                        // first local file.
                        if (localHeadings == 0) {
                            val mapRec = JSONObject("{\"name\":\"Miscell. downloaded maps\"," +
                                    "\"description\":\"Imported maps & geojson files, and maps downloaded from lower-level lists\"," +
                                    "\"type\":\"heading\"}")
                            mapsList.add(mapRec)
                            localHeadings = 1
                        }
                        // The description is set to the imported_map string, which getView, the
                        // click listener and confirmAndDelete use to recognise local rows. The
                        // record is built as JSON text, so a name or path with a double quote
                        // throws and only that file is skipped.
                        val mapRec = if (f.extension == "mbtiles")
                            JSONObject("{\"name\":\"" + s + "\", \"description\":\"" + getString(R.string.imported_map) + "\"," + "\"url\":\"" + p + "\",\"type\":\"tiledmap\"}")
                        else
                            JSONObject("{\"name\":\"" + s + "\", \"description\":\"" + getString(R.string.imported_map) + "\"," + "\"url\":\"" + p + "\",\"type\":\"geojson\"}")
                        mapsList.add(mapRec)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // The adapter gets the same list object that onItemClick and confirmAndDelete index by
        // position.
        val adapter = DownloadsList(this@DownloadsListActivity, mapsList)
        this.list = findViewById<ListView>(R.id.downloadsList)
        this.list!!.adapter = adapter
        this.list!!.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                // Heading rows are disabled in getView, so tapping them does nothing.
                if (view.isEnabled) {
                    try {
                        var descrip : String? = null
                        var type : String? = null
                        var thumbnail = ""
                        // Statewide records carry "title" instead of "description", and may lack
                        // "type"; such records are treated as "mbtiles".
                        if (listType == TOP_LIST || listType == STD_LIST) {
                            descrip = mapsList[position].get("description").toString()
                        } else if (listType == GSNSW_LIST) {
                            descrip = mapsList[position].get("title").toString()
                        }
                        if (listType == TOP_LIST || listType == STD_LIST) {
                            type = mapsList[position].get("type").toString()
                        } else if (listType == GSNSW_LIST) {
                            try {
                                type = mapsList[position].get("type").toString()
                            } catch (ignored: Exception) {
                                type = "mbtiles"
                            } // Statewide maps
                        }
                        // Imported rows are skipped even though their type is geojson, so tapping
                        // a local file does not start a download.
                        if (descrip != getString(R.string.imported_map) && (type == "mbtiles" || type == "geojson")) {
                            val url = mapsList[position].get("url").toString()
                            if (listType == TOP_LIST || listType == STD_LIST)
                                thumbnail = mapsList[position].get("thumbnail").toString()
                            else if (listType == GSNSW_LIST)
                                thumbnail = nswThumbnail
                            Timber.v(url)
                            val intent = Intent(this@DownloadsListActivity, DownloadMapActivity::class.java)
                            intent.data = Uri.parse(url)
                            intent.putExtra("thumbnail", thumbnail)
                            intent.putExtra(DownloadMapActivity.FROM_DOWNLOADS_LIST, true)
                            startActivity(intent)
                            // Tile maps close the list so the map screen is what the user returns
                            // to; geojson downloads leave it open for picking more layers.
                            if (type != "geojson")
                                finish()  //  dont close the activity for feature layers

                        } else if (type == "webpage") {
                            val url = mapsList[position].get("url").toString()
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                            finish()

                        } else if (type == "json") {
                            val url = mapsList[position].get("url").toString()
                            val intent = Intent(this@DownloadsListActivity, DownloadsListActivity::class.java)
                            intent.putExtra("url", url)
                            startActivity(intent)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Starts the fetch from a background thread; Volley still delivers the response and error
     * callbacks on the main thread, where createList touches the views.
     */
    private fun getJSON() {
        Thread(Runnable {
            MainActivity.testPhone
            requestJSON(false)
        }).start()
    }

    /**
     * Chooses the url, builds a one-off request queue and sends a GET for a JSON object. With no
     * "url" extra the app's top-level list is used and listType becomes TOP_LIST; useTestJSON
     * swaps in the test list for that case only.
     */
    private fun requestJSON(useTestJSON: Boolean) {
        val queue = Volley.newRequestQueue(applicationContext)
        var url = intent.getStringExtra("url")
        if (url == null) {
            url = MyUtils.getAppString(applicationContext, "url_au_maps")
            listType = TOP_LIST
            if (useTestJSON) url = MyUtils.getAppString(applicationContext, "url_ausmaps_test")
        }
        Timber.v("Getting JSON from .. $url")
        // Request a json response from the provided URL.
        val jsObjRequest = JsonObjectRequest(Request.Method.GET, url, null, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                try {
                    // org.json's get throws JSONException when the key is missing, which is how a
                    // response without "Statewide" falls through to the "list" key with listType
                    // unchanged.
                    maps = response.get("Statewide") as JSONArray
                    listType = GSNSW_LIST
                    createList()
                    queue.stop()
                }
                catch (e1: JSONException) {
                    // A response with neither key is only logged, leaving the list empty.
                    try {
                        maps = response.get("list") as JSONArray
                        createList()
                        queue.stop()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        queue.stop()
                    }
                }
            }
        }, object : Response.ErrorListener {
            // Any network or parse failure shows a short toast; the list stays empty and nothing
            // retries.
            override fun onErrorResponse(error: VolleyError) {
                Toast.makeText(this@DownloadsListActivity, "No list - maybe you are not connected to the internet?",
                        Toast.LENGTH_SHORT).show()
                queue.stop()
            }
        })
        // Add the request to the RequestQueue.
        queue.add(jsObjRequest)
    }

    /**
     * Asks before deleting, then on Yes removes the file (and a geojson's .mustache sibling),
     * updates the row and clears any MainActivity layer that used the file. A null file returns
     * without a dialog; a file that no longer exists makes Yes do nothing.
     */
    fun confirmAndDelete(arrayAdapt: ArrayAdapter<*>, file: File?, position: Int, descr: String, type: String,
                         rowView: View, btnDelete: ImageButton?, txtOption: TextView) {
        if (file==null) return

        val builder = AlertDialog.Builder(this@DownloadsListActivity)
        // Decided by path alone: a path containing "/storage/emulated" is reported as phone
        // storage, anything else as SD card.
        var filesource = file.toString().contains("/storage/emulated")
        val filesourceString = if (filesource) "phone" else "SD card"
        builder.setMessage("Remove '" + file.name + "' from your " + filesourceString + "?")
        builder.setPositiveButton("Yes") { dialog, id ->
            if (file.exists()) {
                // e.g. ".../Cobar_.geojson" also removes ".../Cobar_.mustache", found by replacing
                // the extension in the full path.
                if (file.name.endsWith(".geojson")) {
                    val fname = file.absolutePath.replace(".geojson", ".mustache")
                    File(fname).delete()
                }
                file.delete()
                MainActivity.filesChanged = true
                // Imported rows have no remote entry, so they leave the list; position must still
                // match mapsList, which holds as long as no other row was removed since this view
                // was bound.
                if (descr == getString(R.string.imported_map)) {
                    rowView.visibility = View.INVISIBLE
                    rowView.invalidate()
                    mapsList.removeAt(position)
                    arrayAdapt.notifyDataSetChanged()
                    val toast = Toast.makeText(this@DownloadsListActivity, file.name + " removed", Toast.LENGTH_SHORT)
                    toast.show()
                }
                else if (type == "mbtiles" || type == "sqlitedb" || type == "geojson") {
                    txtOption.text = "INSTALL"
                    val toast = Toast.makeText(this@DownloadsListActivity, file.name + " removed", Toast.LENGTH_SHORT)
                    toast.show()
                }

                // Read before any change so the transparency branch can save the base map name as
                // it was.
                val mapFileName = MainActivity.mapFileName
                if (mapFileName == file.name) {
                    MainActivity.layerDeleted = true
                    MainActivity.mapFileName = getString(R.string.google_normal)
                    prefEditor!!.putString(getString(R.string.saved_mbtiles), getString(R.string.google_normal))
                    prefEditor!!.apply()
                }
                // Deleting the overlay clears it and stores the previous base map name under the
                // same saved_mbtiles key.
                if (MainActivity.transparency == file.name) {
                    MainActivity.layerDeleted = true
                    MainActivity.transparency = ""
                    prefEditor!!.putString(getString(R.string.saved_mbtiles), mapFileName)
                    prefEditor!!.apply()
                }
                if (MainActivity.geojsonFilename == file.name) {
                    MainActivity.layerDeleted = true
                    MainActivity.geojsonFilename = ""
                }

                // Runs for every branch above, so the row no longer offers deletion of a file that
                // is gone.
                btnDelete!!.visibility = View.INVISIBLE
                rowView.invalidate()
            }
        }
        builder.setNegativeButton("No") { dialog, id ->

        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Loads a thumbnail on the shared queue, which onDestroy cancels.
     */
    private fun getImage(url: String, imgView: ImageView?) {
        val listener = Response.Listener<Bitmap> { bitmap -> imgView!!.setImageBitmap(bitmap) }
        // The bitmap is decoded to fit 64 by 64 in RGB_565; with no error listener a failed load
        // leaves the image view unchanged.
        val imgRequest = ImageRequest(url, listener, 64, 64, null, Bitmap.Config.RGB_565, null)
        VolleyRequestQueue.getInstance(applicationContext).addToRequestQueue(imgRequest)
    }

    /**
     * Turns each record into a row whose layout and labels depend on its type and on local file
     * state.
     */
    inner class DownloadsList(private val activity: Activity, internal val mapsList: ArrayList<JSONObject>) : ArrayAdapter<JSONObject>(activity, R.layout.downloads_item, mapsList) {

        /**
         * Kept so the click listener and confirmAndDelete can call notifyDataSetChanged on this
         * adapter.
         */
        internal val arrayAdapt: ArrayAdapter<*> = this

        /**
         * Inflates a fresh row on every call, ignoring the recycled view, then fills it by type:
         * imported local files get a size and date summary, headings are disabled, links get GO or
         * LIST, and mbtiles or geojson entries get INSTALL, UPDATE or Installed. JSON errors while
         * filling are printed, and the partly filled row is still returned.
         */
        override fun getView(pos: Int, view: View?, parent: ViewGroup): View {

            val rowView : View
            var mappingName : String? = null
            var name : String? = ""
            var optionView: TextView? = null
            // Defaults to "heading", so a record whose fields can't be read is drawn as a disabled
            // heading.
            var type : String = "heading"
            var url : String
            var descr : String = ""
            var descrLayout : TextView? = null
            val delButton: ImageButton?
            val imgView: ImageView?
            var dateView: TextView? = null
            try {
                name = mapsList[pos].get("name").toString()
                if (listType == TOP_LIST || listType == STD_LIST)
                    descr = mapsList[pos].get("description").toString()
                else if (listType == GSNSW_LIST)
                    descr = mapsList[pos].get("title").toString()

                if (listType == TOP_LIST || listType == STD_LIST)
                    type = mapsList[pos].get("type").toString()
                else if (listType == GSNSW_LIST) {
                    // Statewide records may omit "type"; those are treated as tile maps, matching
                    // the click listener.
                    type = try {
                        mapsList[pos].get("type").toString()
                    } catch (ignored: Exception) {
                        "mbtiles"
                    } // Statewide maps
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val inflater = activity.layoutInflater
            if (type == "heading") {
                rowView = inflater.inflate(R.layout.downloads_item_head, parent, false)
                delButton = null
                imgView = null
            } else if (type == "webpage") {
                rowView = inflater.inflate(R.layout.downloads_item_url, parent, false)
                delButton = null
                imgView = rowView.findViewById<ImageView>(R.id.imageView)
            } else if (type == "json") {
                rowView = inflater.inflate(R.layout.downloads_item_url, parent, false)
                delButton = null
                imgView = rowView.findViewById<ImageView>(R.id.imageView)
            } else {
                rowView = inflater.inflate(R.layout.downloads_item, parent, false)
                delButton = rowView.findViewById<ImageButton>(R.id.imageButton)
                imgView = rowView.findViewById<ImageView>(R.id.imageView)
                dateView = rowView.findViewById<TextView>(R.id.textView3)
            }
            val titleView = rowView.findViewById<TextView>(R.id.textView1)
            descrLayout = rowView.findViewById<TextView>(R.id.textView2)
            optionView = rowView.findViewById<TextView>(R.id.textOption)

            var exception: JSONException? = null

            try {
                titleView.text = name?.replace("_", " ")?.replace(".geojson", "")
                // Checked before type, so local geojson files take this branch and never reach the
                // download-state logic below.
                if (descr == getString(R.string.imported_map)) {
                    imgView!!.visibility = View.INVISIBLE
                    dateView!!.visibility = View.INVISIBLE
                    optionView!!.visibility = View.INVISIBLE
                    url = mapsList[pos].get("url").toString()
                    val file = File(url)
                    if (file.exists()) {
                        val sz = file.length()
                        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                        val lastModDate = formatter.format(Date(file.lastModified()))
                        var str = "MAP"
                        if (file.extension == "geojson") str = "GEOJSON"
                        val summary = MyUtils.fileSizeString(sz) + " - " + str + " " + lastModDate
                        // e.g. a 2 MB map in internal storage reads "2 MB - MAP 05/03/2021"; a
                        // path without "/emulated/" adds " (SD card)". The size text comes from
                        // MyUtils.fileSizeString.
                        if (url.contains("/emulated/"))
                            descrLayout.text = summary
                        else
                            descrLayout.text = "$summary (SD card)"
                    }
                } else if (type == "heading") {
                    // Disabled so the click listener's isEnabled check ignores it.
                    rowView.isEnabled = false
                    titleView.typeface = MainActivity.fontUbuntuBold
                    descrLayout.text = descr
                } else if (type == "webpage") {
                    descrLayout.text = descr
                    optionView!!.text = " GO "
                    url = mapsList[pos].get("thumbnail").toString()
                    getImage(url, imgView)
                } else if (type == "json") {
                    descrLayout.text = descr
                    optionView!!.text = " LIST "
                    url = mapsList[pos].get("thumbnail").toString()
                    getImage(url, imgView)
                } else if (type == "mbtiles" || type == "geojson") {
                    descrLayout.text = descr
                    // The advertised size is compared with the local file below to tell Installed
                    // from UPDATE; a missing or non-numeric "bytes" ends the row's filling with an
                    // exception.
                    val sz = mapsList[pos].get("bytes").toString().toLong()
                    var str = MyUtils.fileSizeString(sz) + "  " + mapsList[pos].get("created").toString()
                    dateView!!.text = str
                    val url = mapsList[pos].get("url").toString()
                    var filename = MyUtils.getBaseFileName(url)
                    mappingName = filename.replace("_", " ").replace(".mbtiles", "")  //  remove underscores
                    // Tile maps whose display name is a key in SubscrSimpleActivity.mappings are
                    // drawn in blue.
                    if ((type == "mbtiles") && SubscrSimpleActivity.mappings.containsKey(mappingName)) {
                        val c = ContextCompat.getColor(applicationContext, R.color.Blue)
                        titleView.setTextColor(c)
                        descrLayout.setTextColor(c)
                        dateView.setTextColor(c)
                    }

                    // Downloaded geojson is stored in the features folder under "<name>_.geojson",
                    // the same name the delete handler uses.
                    val file: File?
                    if (type == "mbtiles") {
                        file = MyUtils.getMapFile(applicationContext, filename)
                    } else {
                        val featuresPath = getString(R.string.features_folder)
                        val appfolder = MyUtils.getAppFolderName(featuresPath, applicationContext)
                        filename = filename.replace(".geojson", "_.geojson")
                        file = File("$appfolder/$filename")
                    }
                    var dateIsOK = false
                    if (file != null) {
                        if (file.exists()) {
                            delButton!!.visibility = View.VISIBLE
                            if (type == "mbtiles") {
                                val storagetype = MyUtils.getStorageType(applicationContext, file.absolutePath)
                                if (storagetype == applicationContext.getString(R.string.store_sdcard))
                                    dateView.text = "$str (" + applicationContext.getString(R.string.store_sdcard) + ")"
                            }
                            // A local file whose length matches "bytes" counts as current; e.g.
                            // bytes 1048576 with a 1000000-byte file shows UPDATE in red instead.
                            // Either way the row has a file, so the delete button stays visible.
                            if (file.length() == sz) {
                                optionView!!.text = "Installed"
                                dateIsOK = true
                            } else {
                                val c = ContextCompat.getColor(applicationContext, R.color.Tomato)
                                titleView.setTextColor(c)
                                descrLayout.setTextColor(c)
                                dateView.setTextColor(c)
                                optionView!!.text = "UPDATE"
                                dateIsOK = true
                            }
                        }
                    }
                    // Reached when no local file was found, so the row offers INSTALL and hides
                    // delete.
                    if (!dateIsOK) {
                        optionView!!.text = "INSTALL"
                        delButton!!.visibility = View.INVISIBLE
                    }

                    if (listType == TOP_LIST || listType == STD_LIST)
                        getImage(mapsList[pos].get("thumbnail").toString(), imgView)
                    else if (listType == GSNSW_LIST)
                        getImage(nswThumbnail, imgView)
                }
            } catch (e: JSONException) {
                exception = e
            }

            // Printed after the try so the click listener below is still attached when filling
            // failed.
            exception?.printStackTrace()

            // Only rows of the full layout have a delete button; headings and links skip this.
            delButton?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    var url: String? = null
                    try {
                        url = mapsList[pos].get("url").toString()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    var file: File?
                    if (url!!.contains("://")) {
                        val i = url.lastIndexOf('/')
                        var filename = url.substring(i + 1)
                        if (filename.endsWith(".geojson")) {
                            filename = filename.replace(".geojson", "_.geojson") //  geojson file has a mustache/json brother with the same filename
                            val dir = File(MyUtils.getAppFolder(getString(R.string.features_folder), applicationContext).toString())
                            file = File(dir.toString() + "/" + filename)
                        }
                        else
                            file = MyUtils.getMapFile(applicationContext, filename)

                    } else {
                        file = File(url)
                    }
                    // descr, type, rowView and optionView are the values captured when this row
                    // was bound.
                    confirmAndDelete(arrayAdapt, file, pos, descr, type, rowView, delButton, optionView!!)
                }
            })

            return rowView
        }

    }

    companion object {
        private val TAG = "DownloadsListActivity"
    }
}
