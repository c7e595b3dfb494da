/*
 * Imports a file handed to the app through an intent. The format is picked from the intent's MIME
 * type or, for binary types, from the file's first six bytes. KML and CSV content is written as
 * trail, coordinate and location records into the shared MainActivity.sqliteTrails database,
 * inside one transaction. GeoJSON and MBTiles content is copied into app folders. onCreate drives
 * the whole flow, picks the reader or copier, and ends with an AlertDialog whose button brings
 * MainActivity to the front and finishes this activity. Record ids come from the companion's
 * importID, which starts from a value saved in preferences, grows by one per feature and is saved
 * back after a database import.
 */
package solutions.trilobite.geologymapslibrary

import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.rtoshiro.secure.SecureSharedPreferences
import com.google.android.gms.maps.model.LatLng
import com.opencsv.CSVReader

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

import timber.log.Timber

class ImportActivity : AppCompatActivity() {

    /**
     * Preferences that hold the last import id between runs; the editor is only committed through
     * apply after a KML or CSV import.
     */
    private var pref: SecureSharedPreferences? = null
    private var prefEditor: SecureSharedPreferences.Editor? = null
    /**
     * Codes differ by path: the readers return 1 for a database setup failure and 2 for a bad
     * file, copyMbtilesFile returns 1 for any I/O failure, and copyGeojsonFile returns 1 for
     * invalid JSON and 2 for a failed write.
     */
    var status = 0  // 0: import successful, otherwise the error code returned by the import function
    private val TAG = "ImportActivity"
    /**
     * Format codes returned by geojsonOrMbtiles and compared in onCreate and in the rename
     * dialog's click handler.
     */
    val GEOJSON = 1
    val MBTILES = 2
    val UNKNOWN = 3
    /**
     * Text for the GeoJSON/MBTiles result dialog; it stays empty if the copy returns a code that
     * has no message.
     */
    var message = ""

    /**
     * Filled by geojsonOrMbtiles with the six bytes it consumes from the stream; both copy methods
     * write these bytes back in front of the rest of the data.
     */
    val header6 = ByteArray(6)
    var string6 = String(header6)

    /**
     * Base name used when the URL gives no file name; a file saved under it makes onCreate ask the
     * user for a name.
     */
    val DEFAULT_BASE = "imported"

    override fun onCreate(savedInstanceState: Bundle?) {
        var fileFormat = "??"
        super.onCreate(savedInstanceState)
        Timber.v("onCreate()")
        // Reset on every start so the summary dialog below only appears when this run wrote to the
        // database.
        updatedTrailsDB = false

        pref = SecureSharedPreferences(applicationContext,"PREFS_KEY_PLACEHOLDER")
        prefEditor = pref?.edit()
        // With auto-commit off, putInt stays pending until the apply call after a database import.
        prefEditor!!.setAutoCommit(false)

        // The saved id, or 1000 on the first import; the readers increment importID before each
        // write, so the first new record gets idStart (1001 when nothing is saved yet).
        importID = pref!!.getInt(getString(R.string.saved_importid), 1000)
        idStart = importID + 1

        //get the request that started the app, and the attached url of the file to import
        val intent = getIntent()
        val action = intent.getAction()

        val url = intent.getDataString()
        val scheme = intent.getScheme()
        val type = intent.getType()
        Timber.v("** Action: %s, URL: %s, mimeType: %s", action, url, type)

        // Both scheme and type must be present; any content scheme passes, whatever its type, but
        // later only the listed MIME types lead to an import.
        if(scheme != null && type != null) {
            if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0 ||
                    type.compareTo("text/csv") == 0 ||
                    type.compareTo("application/vnd.google-earth.kml+xml") == 0 ||
                    type.compareTo("application/vnd.geo+json") == 0 ||
                    type.compareTo("application/x-binary") == 0) {
                Timber.v("Action: %s, URL: %s, mimeType: %s", action, url, type)

                val uri = intent.getData()
                val fileInputStream : FileInputStream
                if (uri != null) {
                    Timber.v("URI: " + uri)
                    // A mimeType query parameter on the URI takes precedence; when it is missing
                    // or empty the intent's type is used.
                    var mimeType = uri.getQueryParameter("mimeType") //null if not explicitly provided
                    if (mimeType == null) mimeType = ""
                    if (mimeType == "") mimeType = type
                    Timber.v("URI mimeType: " + mimeType)

                    // If the descriptor can't be opened, onCreate returns here without showing any
                    // dialog.
                    val parcelFileDescriptor: ParcelFileDescriptor? = try {
                        getContentResolver().openFileDescriptor(uri, "r")
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        Timber.v("CSV / KML / GEOJSON file descriptor not found.")
                        return
                    }
                    val fileDescriptor: FileDescriptor =
                            parcelFileDescriptor!!.getFileDescriptor()
                    fileInputStream = FileInputStream(fileDescriptor)

                    // updatedTrailsDB is set even when the reader fails, so the summary dialog
                    // below also reports errors.
                    if (mimeType.equals("application/vnd.google-earth.kml+xml")) {
                        status = readKmlFile(fileInputStream, this)
                        updatedTrailsDB = true
                        fileFormat = "KML"
                    }
                    if (mimeType.equals("text/csv") || mimeType.equals("text/comma-separated-values")) {
                        status = readTrailsLocnsCsvFile(InputStreamReader(fileInputStream), this)
                        updatedTrailsDB = true
                        fileFormat = "CSV"
                    }

                    // These binary MIME types don't tell GeoJSON from MBTiles, so the file content
                    // decides.
                    if (mimeType.equals("application/octet-stream") || mimeType.equals("application/vnd.geo+json") ||
                            mimeType.equals("application/x-binary")) {
                        // This local type hides the intent's type for the rest of the block. After
                        // this call the stream is six bytes further on.
                        val type: Int = geojsonOrMbtiles(fileInputStream)
                        var fileBasename = ""
                        if (type == MBTILES) {
                            // Falls back to "imported.mbtiles" when the URL holds no name ending
                            // in .mbtiles.
                            fileBasename = fileNameFromUrl(url!!, "mbtiles")
                            status = copyMbtilesFile(fileInputStream, this, fileBasename)
                            if (status == 0) {
                                // A file stored under the default name gets the rename prompt
                                // below instead of a plain confirmation.
                                if (fileBasename.equals("$DEFAULT_BASE.mbtiles"))    //TODO better way to do this?
                                    message = "Type a name for the new mbtiles file"
                                else message = "Mbtiles file '" + fileBasename + "' imported"
                            } else if (status == 1) {
                                message = "Import of mbtiles file failed."
                            }

                        } else if (type == GEOJSON) {
                            fileBasename = fileNameFromUrl(url!!, "geojson")
                            status = copyGeojsonFile(fileInputStream, this, fileBasename)
                            if (status == 0) {
                                if (fileBasename.equals("$DEFAULT_BASE.geojson"))    //TODO better way to do this?
                                    message = "Type a name for the new data layer. " +
                                            "Afterwards, select this data layer to view the data"
                                else message = "Geojson file '" + fileBasename + "' imported"
                            } else if (status == 1) {
                                message = "File is not a valid geojson file."
                            } else if (status == 2) {
                                message = "Imported geojson file could not be saved."
                            }

                        } else message = "File is not recognised as either Geojson or Mbtiles"

                        //Get the app name into a string
                        val appName: String? = MyUtils.getAppString(this.getApplicationContext(), "app_name")

                        // Result dialog for the binary formats; its button returns to
                        // MainActivity.
                        val builder = AlertDialog.Builder(this)
                                .setTitle(appName)
                        builder.setMessage(message)
                        // The rename prompt is offered only for a successful copy stored under the
                        // default name.
                        if (status == 0 &&
                                (fileBasename.equals("$DEFAULT_BASE.mbtiles") ||
                                        fileBasename.equals("$DEFAULT_BASE.geojson"))
                        ) {
                            val inputFileName = EditText(this)
                            // Prefilled with a timestamp, so pressing OK without typing still
                            // gives the file a new name.
                            inputFileName.append(MyUtils.timeStamp().toString())
                            builder.setView(inputFileName)
                            builder.setPositiveButton("OK",
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            val rawFileName = inputFileName.text.toString()
                                            // Removes every character that is neither a word
                                            // character nor whitespace; e.g. "My map (v2)!"
                                            // becomes "My map v2", and the later space replacement
                                            // gives "My_map_v2.geojson".
                                            val regexp = Regex("[^\\w\\s]")
                                            val validfilename = rawFileName.replace(regexp,"")
                                            // If nothing is left after filtering, the file keeps
                                            // its default name.
                                            if (validfilename != "") {
                                                if (type == GEOJSON) {
                                                    val appFolderName = MyUtils.getAppFolderName(
                                                            getString(R.string.features_folder), this@ImportActivity)
                                                    val importedFile = File(appFolderName + "/" + fileBasename)
                                                    val renamedFile = File(appFolderName + "/" +
                                                            validfilename.replace(" ", "_") + ".geojson")
                                                    // File.renameTo reports failure by returning false
                                                    // rather than throwing; the dialog closes either
                                                    // way.
                                                    importedFile.renameTo(renamedFile)
                                                } else if (type == MBTILES) {
                                                    val appFolderName = MyUtils.getAppFolderName(
                                                            getString(R.string.maps_folder), this@ImportActivity)
                                                    val importedFile = File(appFolderName + "/" + fileBasename)
                                                    val renamedFile = File(appFolderName + "/" +
                                                            validfilename.replace(" ", "_") + ".mbtiles")
                                                    importedFile.renameTo(renamedFile)
                                                }
                                            }
                                            // Sets MainActivity.filesChanged and brings
                                            // MainActivity forward before this activity finishes.
                                            startMainActivity()
                                            finish()
                                        }
                                    })
                            // end setPositiveButton
                        } else {
                            // All other outcomes, including failures and named files, get a single
                            // OK button that returns to MainActivity.
                            builder.setNeutralButton("OK",
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            dialog.cancel()
                                            startMainActivity()
                                            finish()
                                        }
                                    })
                        }
                        val dialog: AlertDialog = builder.create()
                        dialog.show()
                    }
                    // The dialog is shown without blocking, so the stream and descriptor are
                    // closed here before the user answers; the copy has already read all the data
                    // by then.
                    fileInputStream.close()
                    parcelFileDescriptor.close()
                }
                // Saving the last id used lets the next import continue numbering after it;
                // idFinish marks the end of this run's range.
                if (updatedTrailsDB) {
                    prefEditor!!.putInt(getString(R.string.saved_importid), importID)
                    prefEditor!!.apply()

                    idFinish = importID
                }
            }
        }
        // Summary dialog for KML and CSV imports only; the binary formats have already shown their
        // own dialog.
        if (updatedTrailsDB) {
            // The ids were given out one after another from idStart, so e.g. idStart 1001 and
            // idFinish 1005 give 5 features.
            val numImports = idFinish - idStart + 1

            //Get the app name into a string
            val appName: String? = MyUtils.getAppString(this.getApplicationContext(), "app_name")

            val builder = AlertDialog.Builder(this)
            builder.setTitle(appName)
            // Status 1 means database setup failed, and 2 means the reader rejected the file; the
            // wording for 2 depends on the format.
            if (status == 0) {
                builder.setMessage(numImports.toString() + " features read from the " + fileFormat + " file.\nView the imported data in " + appName + ".")
            } else if (status == 1) {
                builder.setMessage("Error occurred when connecting the trails/locations database.")
            } else if (fileFormat == "KML") {
                builder.setMessage("Error occurred while reading the " + fileFormat + " file.")
            } else { // fileFormat == "CSV"
                builder.setMessage("The CSV file is not a valid locations/trails CSV file.")
            }
            // Brings MainActivity forward like startMainActivity, but without setting
            // MainActivity.filesChanged.
            builder.setNeutralButton("OK", { dialog, id ->
                val returnIntent = Intent(this,MainActivity::class.java)
                returnIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(returnIntent)
                finish()
            })
            builder.create().show()
        }
        
    }

    /**
     * Reads exactly six bytes and classifies them: a '{' anywhere among them means GeoJSON, the
     * text "SQLite" (the start of an SQLite file header) means MBTiles, and anything else means
     * unknown. At end of stream read() returns -1, which is stored as the byte 0xFF, so a file
     * shorter than six bytes is padded with it. These bytes are consumed, so the copy methods have
     * to restore them from header6.
     */
    fun geojsonOrMbtiles(inputStream: FileInputStream): Int
    {
        for (i in 0..5)
            header6[i] = inputStream.read().toByte()
        string6 = String(header6)

        if (string6.contains("{"))
            return GEOJSON
        else if (string6.contains("SQLite"))
            return MBTILES
        else return UNKNOWN
    }

    /**
     * Copies the stream into the maps folder under filename, first writing the six header bytes
     * already consumed. An existing file of that name is truncated by FileOutputStream. It returns
     * 1 if the file can't be opened or a write fails, and 0 otherwise; use closes the output in
     * both cases.
     */
    fun copyMbtilesFile(inputStream: FileInputStream, context: Context, filename : String) : Int
    {
        val filePath = MyUtils.getAppFolderName(context.getString(R.string.maps_folder), context) +
                "/" + filename
        val outputStream = try {
            FileOutputStream(filePath)
        } catch (e: IOException) {
            e.printStackTrace()
            return 1
        }
        try {
            outputStream.use {
                it.write(header6)
                val buffsize = 10*1024
                val buffer = ByteArray(buffsize)
                var bytesRead = inputStream.read(buffer)
                while (bytesRead != -1) {
                    // A short final read writes only its bytesRead bytes, so the copy gets no
                    // stale bytes from the buffer's tail.
                    if (bytesRead == buffsize) it.write(buffer)
                    else it.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return 1
        }
        return 0
    }

    /**
     * Reads the rest of the stream as text and puts the already-read header text back in front. It
     * keeps the file only if the whole text parses as a JSONObject, so a top-level array returns
     * 1. It writes the text to the features folder and returns 2 if that fails, or 0 if it
     * succeeds.
     */
    fun copyGeojsonFile(inputStream: FileInputStream, context: Context, filename: String) : Int
    {
        val inString = inputStream.bufferedReader().use {it.readText()}
        val outString = string6 + inString

        val validJson = try {
            JSONObject(outString)
        } catch (e: JSONException) {
            return 1
        }

        val filePath = MyUtils.getAppFolderName(context.getString(R.string.features_folder), context) +
                "/" + filename
        val file = File(filePath)
        return try {
            file.writeText(outString)
            0
        } catch(e: Exception) {
            2
        }
    }

    fun fileNameFromUrl(url: String, extension: String) : String
    {
        var startIndex = 0
        var lastSlash = 0
        var extIndex = url.indexOf(".$extension", startIndex, false)
        if (extIndex != -1) {
            lastSlash = url.lastIndexOf('/')
            // only use the url's name if it is not empty
            if (extIndex >= lastSlash + 2)
                return url.substring(lastSlash + 1, extIndex + 1) + extension
        }
        return "$DEFAULT_BASE.$extension"
    }

    /**
     * Read the CSV strings and convert their lon|lat coordinates to LatLng objects for saving to the
     * SQLite file.
     *
     * @param reader Reader object containing the trails CSV file
     * @param ctx Context
     * @return 0 if ok
     *         1 if error initialising the SQLite database
     *         2 if CSV file has wrong number or header fields
     */
    fun readTrailsLocnsCsvFile(reader: Reader, ctx: Context): Int {
        val context = ctx.getApplicationContext()

        // The database object lives on MainActivity and is created on first use; if initialisation
        // fails, a toast is shown and 1 returned before the file is read.
        if (MainActivity.sqliteTrails == null) MainActivity.sqliteTrails = SQLiteTrails()
        if (MainActivity.sqliteTrails!!.initialiseDatabase(context!!,false) != 0) {
            val statusMsg = "ERROR INITIALISING TRAILS & LOCATIONS DATABASE - \${error}"
            Toast.makeText(context, statusMsg, Toast.LENGTH_SHORT).show()
            return 1
        }

        val reader = CSVReader(reader)
        var csvLine: Array<String>? = reader.readNext()     // read the header line
        // An empty file or a header with a count other than 6 or 7 fields returns 2.
        if (csvLine == null || (csvLine.size != 6 && csvLine.size != 7)) return 2

        //check the csv file header contains all necessary fields where they are expected
        if (!(csvLine[0] == "id") || !(csvLine[1] == "title")
                || !(csvLine[2] == "descr") || !(csvLine[3] == "longitude") || !(csvLine[4] == "latitude"))
            return 2
        // Six-field headers are location files whose last column is either srid or colour.
        if (csvLine.size == 6 && !(csvLine[5] == "srid") && !(csvLine[5] == "colour"))
            return 2
        // Seven-field headers are trail files and must end with speed and srid.
        if (csvLine.size == 7 && !(csvLine[5] == "speed" && csvLine[6] == "srid"))
            return 2

        // Every record of the file goes into one transaction, ended at the end of the method or
        // rolled back when a row fails.
        MainActivity.sqliteTrails!!.beginTransaction()
        try {
            // Trail files: consecutive rows sharing an id are points of one trail.
            if (csvLine.size == 7) {
                var lastId = -1
                csvLine = reader.readNext()
                while(csvLine != null) {
                    //check whether this feature is the same as previous - test for presence of "id"
                    val idIndex = 0
                    // A non-numeric id throws NumberFormatException, a RuntimeException handled by
                    // the catch below.
                    val thisId = csvLine[idIndex].toInt()
                    val titleIndex = 1
                    val descrIndex = 2
                    val longIndex = 3
                    val latIndex = 4
                    // Column 6 (srid) is not read; each row's coordinate is stored with its speed
                    // column.
                    val speedIndex = 5
                    // A new trail starts whenever the id differs from the previous row, so ids
                    // 5,5,7,5 give three trails, numbered importID+1 to importID+3.
                    if (thisId != lastId) {
                        //write a 'trail' db record
                        importID++
                        MainActivity.sqliteTrails!!.writeTrailRecord(importID, csvLine[titleIndex], csvLine[descrIndex])
                        Timber.v("%s|%s|%s|%s", importID.toString(),
                                csvLine[titleIndex], csvLine[descrIndex], csvLine[longIndex])
                        lastId = thisId
                    }

                    //write a 'coord' db record
                    MainActivity.sqliteTrails!!.writeCoordRecord(importID,
                            LatLng(csvLine[latIndex].toDouble(), csvLine[longIndex].toDouble()), csvLine[speedIndex].toDouble())
                    csvLine = reader.readNext()
                }
            } else {
                // In a six-field file column 5 is either a colour or an srid; srid values are
                // ignored.
                val hasColour = csvLine[5] == "colour"    // else column 5 is the srid
                csvLine = reader.readNext()
                while(csvLine != null) {
                    //write a 'location' db record
                    importID++

                    // fall back to the default colour hex value
                    val colorValue = try {
                         // Without a colour column, or in a row too short to have one, the default
                         // colour is used minus its first character.
                         if (hasColour) csvLine[5] else SQLiteTrails.defaultColour.substring(1)
                    }
                    catch (e: IndexOutOfBoundsException) {
                         SQLiteTrails.defaultColour.substring(1)
                    }


                    // Title and description come from columns 1 and 2; LatLng takes latitude
                    // (column 4) before longitude (column 3).
                    MainActivity.sqliteTrails!!.writeLocationRecord(importID, csvLine[1], csvLine[2], colorValue,
                            LatLng(csvLine[4].toDouble(), csvLine[3].toDouble()))
                    Timber.v(importID.toString() + "|" + csvLine[1] + "|" + csvLine[2] + "|" + csvLine[3])
                    csvLine = reader.readNext()
                }
            }
        } catch (e: RuntimeException) {
            // a value that is no number, or a row too short: the file is not a valid one, and what
            // it had written is discarded
            e.printStackTrace()
            MainActivity.sqliteTrails!!.rollbackTransaction()
            reader.close()
            return 2
        }
        // Reached only when every row was written.
        MainActivity.sqliteTrails!!.endTransaction()
        reader.close()
        return 0
    }

    /**
     * Parses the stream as an XML document and writes each Point as a location record and each
     * LineString or Polygon as a trail with its coordinate records, all in one transaction. It
     * returns 1 if the database can't be set up, 2 if parsing or writing throws, and 0 otherwise.
     */
    fun readKmlFile(iStream: FileInputStream, ctx: Context): Int {
        //Context needed to access internal storage
        val context = ctx.getApplicationContext()

        // Same lazy creation and initialisation of the shared database as the CSV reader.
        if (MainActivity.sqliteTrails == null) MainActivity.sqliteTrails = SQLiteTrails()
        if (MainActivity.sqliteTrails!!.initialiseDatabase(context!!,false) != 0) {
            val statusMsg = "ERROR INITIALISING TRAILS & LOCATIONS DATABASE - \${error}"
            Toast.makeText(context, statusMsg, Toast.LENGTH_SHORT).show()
            return 1
        }

        Timber.v("readKmlFile()")
        try {
            val dbf = DocumentBuilderFactory.newInstance()
            // don't resolve external entities in imported files
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: ParserConfigurationException) {
                // the parser doesn't support these features
            }
            val db = dbf.newDocumentBuilder()
            // Parse errors are thrown before beginTransaction, which is why the catch block checks
            // for an open transaction.
            val doc = db.parse(iStream)

            MainActivity.sqliteTrails!!.beginTransaction() // write all records in one transaction

            // Matches Placemark elements at any depth, for example inside Document or Folder
            // elements.
            val placemarkList: NodeList = doc.getElementsByTagName("Placemark")// list of all Placemarks
            for (i in 0 until placemarkList.length) {
                if (placemarkList.item(i).nodeType != Node.ELEMENT_NODE) continue   // skip non-element nodes

                val placemark: Element = placemarkList.item(i) as Element
                // Name and description are read once per placemark and shared by every geometry it
                // holds.
                val featureName: String = MyUtils.getNodeValue("name", placemark)
                var featureDescr = MyUtils.getNodeValue("description", placemark)

                // loop through the permitted geometries in turn
                val geoms = listOf("Point", "Polygon", "LineString")
                // Geometry types are handled in this fixed order, and each matching element within
                // the placemark becomes its own record.
                for (geom in geoms) {
                    val geoms = placemark.getElementsByTagName(geom)
                    var coords = ""
                    for (i in 0 until geoms.length) {
                        if (geoms.item(i).nodeType != Node.ELEMENT_NODE) continue   // skip non-element nodes
                        // KML holds "lon,lat[,alt]" tuples separated by white space, often one
                        // indented tuple a line. Example: " -3.1,55.9,0 -3.2,55.8,0 " becomes
                        // "-3.1,55.9,0\n-3.2,55.8,0", one CSV row per tuple.
                        coords = MyUtils.getNodeValue("coordinates", geoms.item(i) as Element)
                                .trim()   // knock off space(s) before & after coord string
                                .replace(", ", ",") // csv spreadsheets remove , followed by space
                                .replace(Regex("\\s+"), "\n")// implement csv spreadsheet standard for newlines

                        // If no vals for a feature but SchemaData exists, try to read any vals from SimpleData:
                        if (featureDescr.equals("")) { //fetch any vals from SchemaData nodes
                            // Reads the first SchemaData inside this placemark.
                            val schemaDataNodes = placemark.getElementsByTagName("SchemaData")
                            // The SchemaData fallback only runs while the description is empty, so
                            // it is built from the first SchemaData once; for later geometries of
                            // the same placemark the text is reused.
                            if (schemaDataNodes.length > 0) {
                                val node: Node = schemaDataNodes.item(0)
                                if (node.nodeType == Node.ELEMENT_NODE) {
                                    val schemaData = node as Element
                                    val namesArray = schemaData.getElementsByTagName("SimpleData")
                                    for (i in 0 until namesArray.length) {
                                        val simpleNodeValue = MyUtils.getNodeValue(namesArray.item(i))
                                        val simpleDataNode: Node = namesArray.item(i)
                                        val nameAttr: Node = simpleDataNode.getAttributes().getNamedItem("name")
                                        val simpleDataName = nameAttr.getNodeValue()
                                        // Example: <SimpleData name="type">fault</SimpleData> adds
                                        // "type: fault\n"; a value without a name adds only the
                                        // value, and empty values are skipped.
                                        if (simpleDataName != null && !simpleNodeValue.equals("")) {
                                            featureDescr = featureDescr + simpleDataName + ": " + simpleNodeValue + "\n"
                                        } else if (!simpleNodeValue.equals("")) {
                                            featureDescr = featureDescr + simpleNodeValue + "\n"
                                        }
                                    } // for all simpleDataNodes
                                }
                            }// endif SchemaData present
                        }

                        // read the csv strings in coords as lon|lat and convert
                        // their coordinates to LatLng objects for saving to file:
                        if (!coords.equals("")) {
                            // The coordinate text becomes an in-memory CSV, so each tuple is read
                            // as a row of lon, lat and an optional altitude.
                            val inStream = ByteArrayInputStream(coords.toByteArray(Charsets.UTF_8))
                            val inReader = InputStreamReader(inStream)
                            val csvReader = com.opencsv.CSVReader(inReader)

                            // A Point uses only its first tuple and gets the default colour, its
                            // first character dropped as in the CSV reader.
                            if (geom.equals("Point")) {
                                // read in & write locn appdb record:
                                val csvLine: Array<String>? = csvReader.readNext()
                                if (csvLine != null) {
                                    importID++
                                    MainActivity.sqliteTrails!!.
                                            writeLocationRecord(importID, featureName, featureDescr, SQLiteTrails.defaultColour.substring(1),
                                                    LatLng(csvLine[1].toDouble(), csvLine[0].toDouble()))
                                    Timber.v("Locn #" + importID + ": " + featureName + " | " + featureDescr)
                                }
                            } else { //(geomType == "LineString") or Polygon
                                // write a trail record with LatLngs for each csv line:
                                var csvLine: Array<String>? = csvReader.readNext() // lon,lat
                                // One trail record per LineString or Polygon, then one coordinate
                                // record for each tuple, all at a fixed speed of 20.0.
                                if (csvLine != null) {
                                    importID++
                                    MainActivity.sqliteTrails!!.writeTrailRecord(importID, featureName, featureDescr)
                                    Timber.v("Trail #" + importID + ": " + featureName + " | " + featureDescr)

                                    // write 1st coord to a coord db record:
                                    MainActivity.sqliteTrails!!.writeCoordRecord(importID,
                                            LatLng(csvLine[1].toDouble(), csvLine[0].toDouble()),
                                            20.0) //TODO - put a real speed value in here!

                                    csvLine = csvReader.readNext() // next lon,lat
                                    while (csvLine != null) {
                                        // write each coord to a db record:
                                        MainActivity.sqliteTrails!!.writeCoordRecord(importID,
                                                LatLng(csvLine[1].toDouble(), csvLine[0].toDouble()),
                                                20.0)//TODO - put a real speed value in here!

                                        csvLine = csvReader.readNext()// next lon,lat
                                    }/* end while more coord lines in the csv */
                                } /* end if 1st coord is not null*/
                            } /*end else line or Polygon (trail) */
                        } // if coords != ""
                    } // for each element of this geometry
                } // for each permitted geometry
            } // for each placemark
            MainActivity.sqliteTrails!!.endTransaction()   // finished writing to db
        } catch (e: Exception) {
            e.printStackTrace()
            // a failure while writing discards what this file had written
            if (MainActivity.sqliteTrails!!.db?.inTransaction() == true) MainActivity.sqliteTrails!!.rollbackTransaction()
            // Any parse, number or database error lands here; onCreate reports it as an error
            // reading the KML file.
            return 2
        }
        return 0
    } // readKmlFile(...)

    /**
     * Sets MainActivity.filesChanged, then brings an existing MainActivity to the front instead of
     * stacking a new one.
     */
    fun startMainActivity() {
        MainActivity.filesChanged = true
        //Show (bring to top) the main MainActivity
        val returnIntent = Intent(this,MainActivity::class.java)
        returnIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(returnIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.v("onDestroy()")
    }

    /**
     * Kept in the companion, so these values are shared across instances of this activity and
     * persist after it finishes; both readers increment importID directly.
     */
    companion object {
        var thisIntent: Intent? = null
        var updatedTrailsDB = false
        var importID : Int = 0
        var idStart : Int = 0
        var idFinish : Int = 0
    }
}
