package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.StatFs
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.github.rtoshiro.secure.SecureSharedPreferences
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

import org.w3c.dom.Element
import org.w3c.dom.Node

import timber.log.Timber

object MyUtils {

    fun mimeType(url: String?): String? {
        // Returns null when the extension is not known to the platform.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Names not listed in the mappings are always licensed. A listed name is licensed if any one
     * of its mapped keys is true in secure preferences, and a listed name with no keys is never
     * licensed.
     */
    fun isLicensed(name: String, ctx: Context): Boolean {
        val prefs = SecureSharedPreferences(ctx, "SECURE_PREFS_KEY")
        for ((key, value) in SubscrSimpleActivity.mappings) {
            if (name == key) {
                for (k in value) {
                    if (prefs.getBoolean(k, false)) {
                        return true
                    }
                }
                return false
            }
        }
        return true
    }

    fun getAppString(context: Context, idName: String?): String {
        val res = context.resources
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException.
        val appStr = res.getString(res.getIdentifier(idName, "string",
                context.packageName))
        Timber.v("AppString: $idName=$appStr")
        return appStr
    }

    // Check if two polygons intersect
    fun boxesIntersect(box1: LatLngBounds, box2: LatLngBounds): Boolean {
        val bxNorthEast = box1.northeast
        val bxSouthEast = LatLng(box1.northeast.latitude, box1.southwest.longitude)
        val bxSouthWest = LatLng(box1.southwest.latitude, box1.northeast.longitude)
        val bxNorthWest = box1.southwest

        val centre = box2.center
        // The south-west corner of the overlap, if there is one: a cross-shaped overlap has no
        // corner of either box inside the other.
        val overlapSouthWest = LatLng(max(box1.southwest.latitude, box2.southwest.latitude),
                max(box1.southwest.longitude, box2.southwest.longitude))
        // True when any corner of box1 lies inside box2, when box2's centre lies inside box1, or
        // when the overlap's corner lies inside both.
        return       (box2.contains(bxNorthEast)
                ||    box2.contains(bxSouthEast)
                ||    box2.contains(bxSouthWest)
                ||    box2.contains(bxNorthWest)
                ||    box1.contains(centre)
                ||   (box1.contains(overlapSouthWest) && box2.contains(overlapSouthWest)))
    }

    fun degToDms(deg: Double): String {
        val dir    = if (deg < 0) -1 else 1
        val degInt = (abs(deg)).toInt()
        val min    = ((abs(deg)-degInt) * 60).toInt()
        // Seconds are what remains after whole degrees and whole minutes. For example, 147.51
        // gives "147° 30' 36.00\"".
        val sec    = DecimalFormat("###.00").format((abs(deg)-degInt-(min/60.0)) * 3600.0)
        // The sign goes on the degrees only; minutes and seconds are always positive.
        val degStr = (if (dir < 0) "-" else "") + degInt
        return "$degStr\u00B0 $min' $sec\""
    }

    fun degToDm(deg: Double): String {
        val dir    = if (deg < 0) -1 else 1
        val degInt = (abs(deg)).toInt()
        // Decimal minutes to 4 places, so 147.51 gives "147° 30.6000'".
        val min    =  DecimalFormat("###.0000").format((abs(deg)-degInt) * 60)
        val degStr = (if (dir < 0) "-" else "") + degInt
        return "$degStr\u00B0 $min'"
    }

    // Convert a UTM position to latitude/longitude, rounded to 7 decimal places
    fun utm2wgs84(zone: Int, hemi: Char, easting: Double, northing: Double): LatLng {
        var utmNorthing = northing
        // Southern northings carry the standard 10,000,000 m UTM false northing, which is removed
        // here so the series works from the equator.
        if (hemi != 'N') { utmNorthing -= 10000000.0 }    // In southern hemisphere

        val ePrimeSq = 0.006739496742           // Second eccentricity squared
        val c = 6.3970337875500005E06           // Polar radius of curvature
        val alpha = 0.0050546225565
        // 0.9996 is the UTM central scale factor. This gives the first estimate of latitude in
        // radians.
        val phi = utmNorthing / 6366197.724 / 0.9996
        val cosSq = cos(phi).pow(2)
        val v = c / sqrt(1 + cosSq * ePrimeSq)
        // Distance from the zone's central meridian, after removing the 500,000 m false easting.
        val u = easting - 500000.0
        val ratio = u / v
        val zeta = ratio.pow(2) * ePrimeSq / 2 * cosSq
        val xi = ratio * (1 - zeta / 3)
        val sinhXi = (exp(xi) - exp(-xi)) / 2
        val sin2Phi = sin(2 * phi)
        val j2 = phi + sin2Phi / 2
        val j4 = (3 * j2 + sin2Phi * cosSq) / 4
        val j6 = (5 * j4 + sin2Phi * cosSq * cosSq) / 3
        val beta = alpha.pow(2) * 5 / 3
        val gamma = alpha.pow(3) * 35 / 27
        val bm = (phi - alpha * j2 + beta * j4 - gamma * j6) * c
        val eta = (utmNorthing - bm) / v * (1 - zeta) + phi
        val deltaLambda = atan(sinhXi / cos(eta))
        val tau = atan(tan(eta) * cos(deltaLambda))
        val latRad = phi + (1 + cosSq * ePrimeSq - sin(phi) * ePrimeSq * cos(phi) * (tau - phi) * 3.0 / 2) * (tau - phi)
        val latitude = Math.round(latRad * 180 / PI * 10000000).toDouble() / 10000000
        // The zone's central meridian is zone * 6 - 183 degrees, so zone 55 is centred on 147°.
        // Both results are rounded to 7 decimal places by scaling by 10^7, rounding and dividing
        // back.
        val longitude = Math.round((deltaLambda * 180 / PI + zone * 6 - 183) * 10000000).toDouble() / 10000000
        return LatLng(latitude, longitude)
    }

    // Convert latitude/longitude to a "zone[letter],easting,northing" string
    fun wgs84_utmstr(latlng: LatLng): String {
        val x = latlng.longitude
        val y = latlng.latitude
        // Six-degree zones counted from 180°W. For example, longitude 147.3 gives floor(24.55 +
        // 31) = 55.
        val zone = floor(x / 6 + 31).toInt()
        println("Zone" + zone.toString())
        val letter = if (y >= 0) 'N' else 'S'       // northern or southern hemisphere

        val latRad = y * PI / 180
        val lonRad = x * PI / 180 - (zone * 6 - 183) * PI / 180
        val cosSq = cos(latRad).pow(2)
        val lnTerm = ln((1 + cos(latRad) * sin(lonRad)) / (1 - cos(latRad) * sin(lonRad))) * 0.5

        val eccentricity = 0.0820944379
        val nu = lnTerm * 0.9996 * 6399593.62 / (1 + eccentricity.pow(2) * cosSq).pow(0.5)
        val zeta = eccentricity.pow(2) / 2 * lnTerm.pow(2) * cosSq
        val easting = Math.round((nu * (1 + zeta / 3) + 500000) * 100) * 0.01

        val eta = (atan(tan(latRad) / cos(lonRad)) - latRad) * 0.9996 * 6399593.625
        val ni = eta / sqrt(1 + cosSq * 0.006739496742) * (1 + lnTerm.pow(2) * 0.003369748371 * cosSq)
        val sin2Lat = sin(y * 2.0 * PI / 180)
        val j2 = latRad + sin2Lat / 2
        val j4 = j2 * 3 + sin2Lat * cosSq
        val bm = (latRad - j2 * 0.005054622556 + j4 * 4.258201531e-05 / 4
                - (5 * j4 / 4 + sin2Lat * cosSq * cosSq) * 1.674057895e-07 / 3) * 6.3970337875500005E06
        var northing = ni + bm
        if (letter == 'S') {
            // Southern northings get the 10,000,000 m false northing so they stay positive.
            northing += 10000000
        }
        northing = Math.round(northing * 100) * 0.01
        // Northern results carry the letter, as in "55N,…". Southern results are the bare zone
        // number, as in "55,…", so a missing letter means south. Easting and northing are
        // truncated to whole metres.
        return if (letter == 'S') "$zone,${easting.toInt()},${northing.toInt()}" else "$zone$letter,${easting.toInt()},${northing.toInt()}"
    }

    // ClipData requires two parameters: label and text
    fun copyStringToClipboard(str: String, label: String, ctx: Context) {
        // Gets a handle to the clipboard service.
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Creates a new text clip to put on the clipboard
        val clip = ClipData.newPlainText(label, str)

        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip)
    }

    fun markLocation (coord: LatLng, ctx: Context) {

        // Get a sequential ID
        val id = sequentialID(ctx.applicationContext)

        // Add location to latest trail
        MainActivity.sqliteTrails!!.writeLocationRecord(id,
            "Locn #$id",
            "",
            SQLiteTrails.defaultColour.substring(1),
            coord)

        // Now add the location to the map's location list
        val layer = LocationGPS(id,
            "Locn #$id",
            "",
            SQLiteTrails.defaultColour.substring(1),
            coord.latitude, coord.longitude)
        MainActivity.locations.add(layer)

    }

    // Get value of the node identified by tag, eg "Placemark"
    fun getNodeValue(tag: String, element: Element): String {
        // Only the first element with this tag is read. Its first text or CDATA child is returned,
        // and "" if there is none.
        val node = element.getElementsByTagName(tag).item(0)
        if (node != null) {
            if (node.hasChildNodes()) {
                var child = node.firstChild
                while (child != null) {
                    if ((child.nodeType == Node.CDATA_SECTION_NODE) || (child.nodeType == Node.TEXT_NODE))
                        return child.nodeValue
                    child = child.nextSibling
                }
            }
        }
        return ""
    }

    // Get value of the given node
    fun getNodeValue(node: Node?): String {
        if (node != null) {
            if (node.hasChildNodes()) {
                val child = node.firstChild
                // Only the first child is checked, and only text nodes count. CDATA yields "".
                if (child != null && child.nodeType == Node.TEXT_NODE)
                    return child.nodeValue
            }
        }
        return ""
    }

    fun limitString(str: String, length: Int): String {
        if (str.length > length)
            // Requires length >= 4. A longer string keeps length - 4 characters plus " ..", so a
            // limit of 10 yields 9 characters.
            return str.substring(0, length-4) + " .."
        else return str
    }

    // Encode special XML characters
    fun xmlEncode(input: String): String {
        val chars = arrayOf<String>("&", "<", ">", "\"", "\'")
        val entities = arrayOf<String>("&amp;", "&lt;", "&gt;", "&quot;", "&apos;")
        var encoded = input
        // "&" is replaced first so the ampersands in the entities added later are not escaped
        // again.
        for (j in chars.indices) encoded = encoded.replace(chars[j], entities[j], false)
        return encoded
    }

    // Simple epoch time in seconds with a fixed offset just to keep the number small
    // Type cast to int to convert from Long
    fun timeStamp (): Int
            = ((System.currentTimeMillis()/1000 - 999000000)).toInt()

    // Return a sequential ID from preferences database
    fun sequentialID(ctx: Context): Int {
        // This reads, increments and stores the counter, and also leaves the new value in
        // ImportActivity.importID. The first call returns 1 because a missing value reads as 0.
        val prefs = SecureSharedPreferences(ctx.applicationContext, "SECURE_PREFS_KEY")
        val editor = prefs.edit()!!
        editor.setAutoCommit(false)
        ImportActivity.importID = prefs.getInt(ctx.getString(R.string.saved_importid), 0)
        ImportActivity.importID = ImportActivity.importID + 1
        editor.putInt(ctx.getString(R.string.saved_importid), ImportActivity.importID)
        editor.apply()
        return ImportActivity.importID
    }

    // Create a polygon for a given location allowing for zoom level
    fun createSquarePolyopt (latlng: LatLng): PolylineOptions {
        // Marker size depends on the zoom level
        val scaleFactor = when {
            // Lower zoom levels get larger squares, so the marker stays visible on screen.
            MainActivity.zoom < MainActivity.lowZoom -> 0.0060f
            MainActivity.zoom in MainActivity.lowZoom..MainActivity.highZoom -> 0.00060f
            else -> 0.000060f
        }
        // The half side is in degrees, so at mid zoom the square spans 0.0006° each way.
        val delta = scaleFactor / 2
        val initlat = latlng.latitude
        val initlong = latlng.longitude
        val v1 = LatLng(initlat - delta, initlong - delta)
        val v2 = LatLng(initlat - delta, initlong + delta)
        val v3 = LatLng(initlat + delta, initlong + delta)
        val v4 = LatLng(initlat + delta, initlong - delta)
        // Repeating v1 closes the square when it is drawn as a polyline.
        val verticesList: ArrayList<LatLng> = arrayListOf(v1, v2, v3, v4, v1)
        return PolylineOptions().addAll(verticesList)
    }

    // Check if the filepath looks like an overlay
    // Note we don't pick up the simpified geology in Tas, Vic & SA which we want to see
    fun isOverlay(filename: String): Boolean {
        return  filename.contains("_resources.mbtiles") ||
                filename.contains("_gold") ||
                filename.contains("_tenements.mbtiles") ||
                filename.contains("_graticular_blocks.mbtiles") ||
                filename.contains("_holes.mbtiles") ||
                filename.contains("_fossick_")
    }

    fun isSimplifiedGeologyMap(mapName: String): Boolean {
        val states = arrayOf("TAS", "VIC", "NSW", "QLD", "SA", "NT", "WA")
        val pos = mapName.indexOf("_")
        // The prefix before the first underscore must be 2 or 3 characters long.
        if (pos == 2 || pos == 3) {
            val preamble = mapName.substring(0, pos)
            // Only the exact names qualify. A 2-letter prefix plus "_simple_geology.mbtiles" (23
            // characters) makes 25, and a 3-letter prefix makes 26.
            return (mapName.contains("_simple_geology.mbtiles") &&
                    mapName.length >= 25 && mapName.length <= 26 &&
                    states.contains(preamble))
        }
        return false
    }

    // Define text to display in notification panel
    fun notify(acty: Activity, text: String) {

        // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new
        // The channel ID is the message text itself, so each distinct message creates its own
        // channel.
        val channelID: String = text

        createNotificationChannel(acty, text, channelID)

        // Create an explicit intent for an Activity in your app
        val intent = Intent(acty, MainActivity::class.java)
        val pendingIntent: PendingIntent = PendingIntent.getActivity(acty, 0, intent, 0)

        val resID = if (MainActivity.country == Country.canada) R.mipmap.trilobite_can else R.mipmap.trilobite_aus

        val builder = NotificationCompat.Builder(acty.applicationContext, channelID)
            .setContentTitle(getAppString(acty.applicationContext, "app_name"))
            .setContentText(text)
            .setSmallIcon(resID)
                // Set the intent that will fire when the user taps the notification
            .setContentIntent(pendingIntent)

        val notification: Notification = builder.build()
        val notificationManager = acty.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID 1000 means each new notification replaces the previous one.
        notificationManager.notify(1000, notification)
    }

    private fun createNotificationChannel(acty: Activity, channelName: String, channelID: String) {

        // Notification channels exist only from API 26. On earlier versions the builder's channel
        // ID is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            var importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(channelID, channelName, importance)
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager: NotificationManager = acty.getSystemService<NotificationManager>(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun UrlRespondedOk(url: String): Boolean {
        try {
            // This is a static setting, so it turns off redirect following for every
            // HttpURLConnection in the process. A 3xx reply therefore counts as not OK here.
            HttpURLConnection.setFollowRedirects(false)
            val con = URL(url).openConnection() as HttpURLConnection
            // HEAD fetches only the status line and headers. This is a blocking network call, so
            // it cannot run on the main thread.
            con.requestMethod = "HEAD"
            try {
                if (con.responseCode != HttpURLConnection.HTTP_OK) {
                    Timber.v("$url: ${con.responseCode}" )
                    return false
                } else {
                    return true
                }
            } finally {
                con.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    // Available storage space.  The filePath parameter can be any file on the file system
    fun MBAvailable(filepath: String): Long {
        val stat: StatFs
        try {
            stat = StatFs(filepath)
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }
        val bytesAvailable: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stat.blockSizeLong * stat.availableBlocksLong
        }
        else {
            stat.blockSize.toLong() * stat.availableBlocks.toLong()
        }
        // The result is in whole MiB, rounded down. It returns 0 when the path cannot be queried.
        return bytesAvailable/1024/1024
    }

    internal var mapDirs: MutableList<File>? = null

    // Get all possible locations for the maps folder
    fun getMapFoldersList(ctx: Context): List<File>? {
        refreshMapFoldersList(ctx)
        return mapDirs
    }

    // Find the storage type from a mapname
    fun getStorageType(ctx: Context, mapPath: String): String? {
        if (mapDirs == null)
            refreshMapFoldersList(ctx)
        var i = 0
        for (path in mapDirs!!) {
            if (mapPath.contains(path.toString())) {
                // The first folder is primary device storage, and any later one is reported as SD
                // card.
                return if (i == 0) ctx.getString(R.string.store_phone)
                else ctx.getString(R.string.store_sdcard)
            }
            i++
        }
        return null
    }

    // Return root of designated app folder (if exists)
    fun getAppFolderName(folder: String, ctx: Context): String {
        val appfolder = getAppFolder(folder, ctx)
        return appfolder!!.absolutePath
    }

    // Return root of designated app folder (if exists) - can use this to create a file for opening
    fun getAppFolder(folder: String, ctx: Context): File? {
        val externalFilesDirs = ContextCompat.getExternalFilesDirs(ctx, folder)
        // This falls back to getExternalFilesDir when the primary volume entry is null.
        return if (externalFilesDirs[0] != null) externalFilesDirs[0]
        else ctx.getExternalFilesDir(folder)
    }

    // Check all the possible locations for the maps folder
    fun refreshMapFoldersList(ctx: Context): MutableList<File> {
        val maps = ctx.getString(R.string.maps_folder)
        val externalFilesDirs = ContextCompat.getExternalFilesDirs(ctx, maps)
        // Clearing the old list empties any list a caller got earlier from getMapFoldersList
        // before the new list replaces it.
        mapDirs?.clear()
        mapDirs = mutableListOf()
        for (dir in externalFilesDirs) {
            // getExternalFilesDirs returns null for storage volumes that are not currently
            // available.
            if (dir != null) {
               mapDirs!!.add(dir)
            }
        }
        if (mapDirs!!.size == 0) {
            val dirx = ctx.getExternalFilesDir(maps)
            if (dirx != null)
                mapDirs!!.add(dirx)
        }
        return mapDirs!!
    }

    // Remove folder path from filename
    fun getBaseFileName(url: String): String {
        var baseFileName = url.substring(url.lastIndexOf('/') + 1)
        if (baseFileName.contains("?")) { // Taken from URL eg under MBTiles tab
            // For a query URL, the name is the text between the first '=' and the first '&', plus
            // ".mbtiles". For example, "…?map=NSW_geology&x=1" gives "NSW_geology.mbtiles". Both
            // characters must be present in that order.
            baseFileName = baseFileName.substring(baseFileName.indexOf('=') + 1, baseFileName.indexOf('&')) + ".mbtiles"
        }
        return baseFileName
    }

    // Get map filepath given filename.  Will check all map folders on the devide
    fun getMapFile(ctx: Context, baseName: String): File? {
        val folders = getMapFoldersList(ctx)!!
        for (parent in folders) {
            // The first folder in list order wins, and directories of that name are ignored.
            val file = File("${parent.absolutePath}/$baseName")
            if (file.exists() && !file.isDirectory) {
                return file
            }
        }
        return null
    }

    // Rename simple geology maps to include string _simple_ to eliminate confusion
    fun renameSimpleGeologyMaps (ctx: Context, pref: SecureSharedPreferences, prefEditor: SecureSharedPreferences.Editor) {
        val mapList = listOf("TAS_geology.mbtiles", "VIC_geology.mbtiles", "NSW_geology.mbtiles", "QLD_geology.mbtiles", "SA_geology.mbtiles", "NT_geology.mbtiles", "WA_geology.mbtiles")
        val hasBeenRenamed = pref.getInt("maps.rename", 0)
        if (hasBeenRenamed < 1) {
            Timber.v("RENAMING SIMPLIED GEOLOGY MAPS")
            mapList.forEach { map ->
                val mapFile = MyUtils.getMapFile(ctx, map)
                if (mapFile != null) {
                    val newMapFile = File(mapFile.absolutePath.replace("_geology.mbtiles", "_simple_geology.mbtiles"))
                    try {
                        mapFile.renameTo(newMapFile)
                    }
                    catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            // The flag is set after one pass whether or not each rename succeeded, so the renaming
            // is attempted only once.
            prefEditor.putInt("maps.rename", 1)
            prefEditor.apply()
        }
    }
    fun getMapsPathIndex(ctx: Context, mapsPath: String): Int {
        val folders = getMapFoldersList(ctx)!!
        var i = 0
        for (folder in folders) {
            // This is an exact path match, and -1 means the path is not a known maps folder.
            if (mapsPath == folder.toString()) return i
            i++
        }
        return -1
    }


    // Get the list of all mbtile and sqlite files found on the devide and SD Card
    fun getMapFilesList(ctx: Context): List<File>? {
        val mbOrSQLFiles = ArrayList<File>()
        val folderList = getMapFoldersList(ctx)!!
        for (parentFile in folderList) {
            // Check that the mapDirectory has something in it
            try {
                val listOfFiles = parentFile.listFiles(object : FilenameFilter {
                    override fun accept(dir: File, name: String): Boolean {
                        if (name.endsWith(".mbtiles") || name.endsWith(".sqlitedb")) {
                            val file = File(dir.absolutePath + "/" + name)
                            // Directories whose names end in a map extension are excluded.
                            if (!file.isDirectory) {
                                return true
                            }
                        }
                        return false
                    }
                })
                mbOrSQLFiles.addAll(listOfFiles!!
                    .toList()
                )
            }
            catch (npe: NullPointerException) {
                // Likely an empty folder
            }
        }
        // The combined list from all folders is sorted by file name, ignoring case.
        mbOrSQLFiles.sortWith(Comparator<File> { f1: File, f2: File -> f1.name.compareTo(f2.name, true) })
        return mbOrSQLFiles
    }

    // Retuns true if there is anything in the maps folder(s)
    fun isAnyDownloads(ctx: Context): Boolean {
        val folderList = getMapFoldersList(ctx)!!
        for (parent in folderList) {
            // Any entry counts, including subfolders and files that are not maps.
            if (parent.listFiles() != null && parent.listFiles().size > 0)
                return true
        }
        return false
    }

    // Copy an existing file
    @Throws(IOException::class)
    fun copy(src: File, dst: File) {
        val inStream = FileInputStream(src)
        try {
            // The output is opened inside the outer try so the input is still closed if the
            // destination cannot be opened.
            val outStream = FileOutputStream(dst)
            try {
                // Transfer bytes from in to out
                val buf = ByteArray(1024)
                var len = inStream.read(buf)
                while (len > 0) {
                    outStream.write(buf, 0, len)
                    len = inStream.read(buf)
                }
            } finally {
                outStream.close()
            }
        } finally {
            inStream.close()
        }
    }

    fun fileSizeString(bytes: Long): String {
        // Integer division truncates, so 1,572,864 bytes shows as "1 MB" and 900,000 bytes as "878
        // KB".
        val mb = bytes/1024/1024
        if (mb >= 1) return "$mb MB"
        val kb = bytes/1024
        return "$kb KB"
    }

    // Create a nicely capitalised string from a filename
    fun createDisplayString(fname: String?, limit: Int): String {

        var fnameDesc = ""

        if (fname == null) return fnameDesc

        // Simple truncate for shortname
        if (!fname.contains(".")) {
            // A name without an extension is only truncated, and keeps at most limit - 1
            // characters.
            return fname.substring(0, minOf(fname.length, limit-1))
        }

        // Insert spaces after camel case caps & numbers
        if (fname.contains("_") ) {
            fnameDesc = fname.substring(0,fname.lastIndexOf(".")).replace('_',' ')
        } else {
            val parts = fname.substring(0,fname.lastIndexOf("."))
                .replace("0k", "0K")
                .replace("5k", "5K")
                .split(Regex("(?<=.)(?=[A-Z0-9])"))
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
            for (i in parts.indices) {
                // Multi-character words after the first get a leading space. A word followed by a
                // single character also gets a trailing space, so runs of digits stay together but
                // are set apart from the words.
                if (parts[i].length > 1 && i != 0) parts[i] = " " + parts[i]
                if (i < parts.size - 1 && parts[i].length > 1 && parts[i + 1].length == 1) parts[i] = parts[i] + " "
            }
            val strBuilder = StringBuilder()
            for (part in parts) strBuilder.append(part)
            fnameDesc = strBuilder.toString()
        }
        // This uses the same " .." truncation as limitString, so the result is limit - 1
        // characters long.
        if (fnameDesc.length > limit) fnameDesc = fnameDesc.substring(0,limit-4) + " .."
        return fnameDesc
    }

    // Check for an active network connection
    fun isOnline(context: Context): Boolean {
        val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = conMgr.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network.
        return netInfo != null && netInfo.isConnected
    }

    fun viewPdfFile(pdfname: String, context: Context, activity: Activity) {
         // Copy to local file as Cannot open files in assets directly.
        val file = File(context.externalCacheDir, pdfname)
        if (!file.parentFile!!.exists())
            file.parentFile!!.mkdir()

        try {
            val inStream = context.assets.open(pdfname)
            try {
                val outStream = file.outputStream()
                try {
                    // Transfer bytes from in to out
                    var buf = ByteArray(1024*1024)
                    var len = inStream.read(buf)
                    while (len > 0) {
                        Timber.v("len=${"%d".format(len)}")
                        outStream.write(buf, 0, len)
                        len = inStream.read(buf)
                    }
                } catch (e: IOException) { e.printStackTrace()
                } finally {
                    outStream.close()
                }
            } catch (e: IOException) { e.printStackTrace()
            } finally {
                inStream.close()
            }
        } catch (e: IOException) { e.printStackTrace() }

        // Intent to view the local copy
        val intent = Intent()
        intent.action = android.content.Intent.ACTION_VIEW
        // The authority must match the FileProvider declared for this package.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        Timber.v(file.absolutePath)
        Timber.v(uri.toString())
        context.grantUriPermission(context.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "application/pdf")
        intent.data = uri
        // This lets the chosen viewer read the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            activity.startActivity(intent)
        }
        catch (noPDFReader: ActivityNotFoundException) {
            Toast.makeText(activity, "No PDF reader found - please install Acrobat Reader or another PDF reader", Toast.LENGTH_SHORT).show()
        }
        catch (generalExcep: Exception) {
            Toast.makeText(activity, "Sorry, could not view the PDF '$pdfname'", Toast.LENGTH_SHORT).show()
        }
    }

}
