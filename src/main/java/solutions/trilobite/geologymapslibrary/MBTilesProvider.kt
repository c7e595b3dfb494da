/*
 * Serves map tiles and feature pop-up text from an SQLite map file, opened through SQLCipher, to a
 * Google Maps tile overlay. initialise must succeed first: it opens the file, detects whether it
 * is in MBTiles or RMaps layout, and may refuse it based on stored flags. It then caches zoom
 * limits, bounds, templates and flags that later calls read. getTile answers the map's requests
 * and can synthesize tiles by enlarging the deepest stored zoom. For taps, getTipData looks up the
 * UTFGrid cell under a LatLng and stores that feature's JSON in shared state, which the teaser,
 * full-tip and getJsonVal methods then render or read.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Html
import com.github.rtoshiro.secure.SecureSharedPreferences
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import com.samskivert.mustache.Mustache
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sinh
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Every query runs on mDatabase, so all lookups depend on a successful initialise and return
 * nothing useful after close.
 */
class MBTilesProvider : com.google.android.gms.maps.model.TileProvider, java.io.Closeable{

    /**
     * Left at Integer.MIN_VALUE when the file stores no minimum zoom, so isZoomLevelAvailable then
     * accepts any low zoom.
     */
    var minimumZoom: Int = Integer.MIN_VALUE
        protected set
    /**
     * Left at Integer.MAX_VALUE when no maximum is stored; it also limits the zoom that getTipData
     * searches and the zoom used to compute RMaps bounds.
     */
    var maximumZoom: Int = Integer.MAX_VALUE
        protected set
    /**
     * Stays null unless calculateBounds can read or derive an extent.
     */
    var bounds: LatLngBounds? = null
        protected set
    /**
     * Inner text of the {{#__teaser__}} section of the metadata template, or null when the file
     * has none.
     */
    protected var strTeaserTemplate : String? = null
    protected var strFullTemplate: String? = null
    /**
     * Set when the file opens with the first key in initialise; only such files go through the
     * flag check.
     */
    private var isTrilobiteMap : Boolean = false
    private var isInteractive : Boolean = false
    /**
     * Holds 0 until calculateMapType sets it to MBTILES or RMAPS; many queries branch on it, so it
     * must be set before they run.
     */
    var mapType = 0
        private set
    /**
     * Image served as-is for any zoom beyond the overzoom range.
     */
    protected var zoomOutBitmap: Bitmap? = null
    var pointGeom: Boolean = false
    protected var mDatabase: SQLiteDatabase? = null
    /**
     * Feature JSON for the last successful getTipData; templates and getJsonVal read it, so they
     * reflect the most recent tap.
     */
    private var jsonUtfGridData : JSONObject? = null
    /**
     * Last zoom passed to getTile, or the maximum after setToMaximumZoom; getTipData reads it to
     * pick the grid zoom.
     */
    private var zoomLevel : Int = 0

    /**
     * Tile column and row at a zoom, plus the pixel offset (0 to 255) inside that tile, as filled
     * by getTileAndPixel.
     */
    inner class TilePixel {
        internal var xTile = 0
        internal var yTile = 0
        internal var xPixel = 0
        internal var yPixel = 0
    }

    /**
     * False before initialise, after close, or if the handle was closed underneath.
     */
    protected fun isDatabaseAvailable(): Boolean {
        return mDatabase?.let { return it.isOpen } ?: false
    }

    fun isPointGeom(): Boolean {
        return pointGeom
    }

    /**
     * Returns 0 on success, -2 when neither open attempt works, and -3 when the flag check rejects
     * the map, in which case the database is closed again.
     */
    fun initialise (mbFilePath: String, ctx: Context) : Int {

        Timber.v("started initialise()")
        zoomOutBitmap = BitmapFactory.decodeResource(ctx.resources, R.drawable.zoomout)
        val key = "<database-key>"

        // Loads SQLCipher's native code; this must happen before any SQLiteDatabase call below.
        SQLiteDatabase.loadLibs(ctx)
        // Releases any database left from an earlier initialise so reusing the provider does not
        // leak the old handle.
        close()

        // get a handle on the sqldb
        try {
            mDatabase = SQLiteDatabase.openDatabase(mbFilePath, key, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            isTrilobiteMap = true
        } catch (e: Exception) {
            // don't recognise this mbtiles file
            try {
                // Second attempt with a different key; whichever attempt succeeds decides
                // isTrilobiteMap.
                mDatabase = SQLiteDatabase.openDatabase(mbFilePath, "", null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                isTrilobiteMap = false
            } catch (e1: Exception) {
                e1.printStackTrace()
                return -2
            }
        }
        calculateMapType() // need this for the next line

        // The check is skipped when testPhone is set or the file opened with the second key.
        if ((isTrilobiteMap) && (!MainActivity.testPhone)) {
            val spref = SecureSharedPreferences(ctx, "<preferences-key>")
            // work out which flags belong to this map
            val toFind: String = getName()
            var allOK = true
            // A mappings entry whose key equals the map name makes the map need at least one of
            // its listed flags set to true in the secure preferences; when no entry's key matches,
            // the map stays allowed.
            for ((key1, value) in SubscrSimpleActivity.mappings) {
                if (toFind == key1) {
                    // the map is available if any of its flags is set
                    allOK = false
                    for (test in value) {
                        if (spref.getBoolean(test, false)) {
                            allOK = true
                            break
                        }
                    }
                }
            }
            if (!allOK) {
                close()
                return -3
            }
        }

        // calculateZoomConstraints has to come before calculateBounds, because the RMaps bounds
        // query and tile-to-degree conversion use maximumZoom.
        setInteractive()
        calculateZoomConstraints()
        calculateBounds()
        getMustacheTemplates()
        calcGeomPoint()

        Timber.v("finished initialiser")
        return 0
    }


    /**
     * Zooms in the stored range come straight from the tiles table; up to OVERZOOM_LIMIT levels
     * deeper are cut from a stored tile; deeper still return zoomOutBitmap; anything else,
     * including a closed database or a missing row, returns NO_TILE.
     */
    override fun getTile(x: Int, y: Int, zoom: Int): Tile {

        Timber.v(String.format("getTile = %d,%d:%d", x, y, zoom))

        // Remembered so a later getTipData looks up the grid at the zoom the user is viewing.
        zoomLevel = zoom

        //requested image file
        var tile = TileProvider.NO_TILE

        if (isDatabaseAvailable()) {

            if (isZoomLevelAvailable(zoom)) {
                val blob: ByteArray? = getTileBlob(x, y, zoom)
                if (blob != null) {
                    tile = Tile(TILE_SIZE, TILE_SIZE, blob)
                }

            } else if (zoom > this.maximumZoom && zoom <= this.maximumZoom + OVERZOOM_LIMIT) {
                // zoom in on the big tile to produce the little one
                // standalone calculation of what the big tile should be
                val scale: Int = 2.0.pow((zoom - this.maximumZoom).toDouble()).toInt()

                // calculate tile numbers and pixel numbers within the big tile
                val modx: Int = (x / scale)
                // Example: maximumZoom 14 and request (10, 6) at zoom 16 give scale 4. The stored
                // tile is column 2, row 1. Each requested tile covers 64 pixels of it, and the
                // crop starts at pixel (128, 128).
                val modx0 = modx * scale
                val mody: Int = (y / scale)
                val mody0 = mody * scale
                val tilePixSize: Int = TILE_SIZE / scale
                val modxPix = (x - modx0) * tilePixSize
                val modyPix = (y - mody0) * tilePixSize

                // modx0 / scale equals modx, so this is the parent tile at maximumZoom that
                // contains the requested one.
                val blob: ByteArray? = getTileBlob(
                    modx0 / scale,
                    mody0 / scale,
                    this.maximumZoom
                )
                if (blob != null) {
                    // extract the big tile from the blob
                    val bm = BitmapFactory.decodeByteArray(blob, 0, blob.size)
                    // The output format follows the stored blob: when bytes 1 to 3 match the
                    // tested values the result is PNG, otherwise it is JPEG at quality 85.
                    val isJPG: Boolean = !((blob[1] == 80.toByte()) && (blob[2] == 78.toByte()) && (blob[3] == 71.toByte()))

                    val bigTileBlob: ByteArray

                    // chop out small bm from the big bm
                    val srcBitmap = Bitmap.createBitmap(bm, modxPix, modyPix, tilePixSize, tilePixSize)

                    // Enlarges the 256/scale-pixel crop back to a full tile without filtering, so
                    // the enlarged pixels show as sharp blocks.
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        srcBitmap,
                        TILE_SIZE, TILE_SIZE, false
                    )
                    if (scaledBitmap != null) {
                        val bs = ByteArrayOutputStream()
                        if (isJPG) {
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bs)
                        } else {
                            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs)
                        }
                        bigTileBlob = bs.toByteArray()
                        tile = Tile(TILE_SIZE, TILE_SIZE, bigTileBlob)
                    }
                }
            } else if ((zoom > this.maximumZoom + OVERZOOM_LIMIT) && (zoomOutBitmap != null)) {
                // The bitmap is compressed again on every such request.
                val bs = ByteArrayOutputStream()
                zoomOutBitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, bs)
                val bigTileBlob: ByteArray = bs.toByteArray()
                tile = Tile(TILE_SIZE, TILE_SIZE, bigTileBlob)
            }
        }
        return tile
    }

    /**
     * Returns the text inside the square brackets of the second teaser fragment. For example,
     * "Sandstone [SST]" gives "SST". Null is returned when there is no tip, no bracket pair, or
     * only one fragment.
     */
    fun getLithCode(ll: LatLng): String? {
        var result : String? = null
        val tipArray = getTeaser(ll)

        if ((tipArray != null) && (tipArray.size >= 2)) {
            val lithCodeWithBrackets: String = tipArray[1]
            // Both patterns are greedy, so with several bracket pairs the last pair is the one
            // returned.
            val regex = Regex(".*\\[.*\\].*")     // checks whether this code conforms to the normal pattern
            if (regex.matches(lithCodeWithBrackets)) {
                val pattern : Regex = Regex(".*\\[(.*)\\].*")
                result = pattern.replaceFirst(lithCodeWithBrackets, "$1")
            }
        }
        return result
    }

    /**
     * Runs getTipData first, so a successful call also replaces the shared feature data used by
     * getFullTip and getJsonVal.
     */
    fun getTeaser (ll: LatLng) : Array<String>? {
        // returns the first two text fragments of the teaser:
        // 0 = lithology leader
        // 1 = lithology

        if (!getTipData(ll)) {
            return null
        }

        // Null here, because of no data or no teaser template, makes the method return null.
        val tipStr : String?= getHtmlUsingTemplate(TEASER_TEMPLATE)

        if (tipStr != null) {

            // get the tag detail
            Timber.v(tipStr)
            val idxArray : ArrayList<Int> = ArrayList()

            var idx: Int = 0
            var insideTag = false
            var beforeText = true

            // The scan records where each run of text between tags starts and ends. insideTag is
            // true between '<' and '>'. beforeText is true just after '>' (and at the start) until
            // the first text character. Newlines never start a run, but spaces do. For
            // "<b>Leader</b><i>Sand [S]</i>" the runs are "Leader" and "Sand [S]".
            for (ch in tipStr.toCharArray()) {
                if (ch == '<') {
                    if ((!insideTag) && (!beforeText)) {
                        idxArray.add(idx)
                    }
                    insideTag = true
                    beforeText = false
                } else if (ch == '>') {
                    insideTag = false
                    beforeText = true
                } else if (ch != '\n' && ch != '\r') {
                    if(beforeText) {
                        idxArray.add(idx)
                    }
                    beforeText = false
                }
                idx++
            }
            // Closes the last run when the string ends in text rather than a tag.
            idxArray.add(idx)

            // create a text-only version of the input
            val max = 3
            // Slot 0 stays "???" and slot 1 stays "" when the teaser has fewer text runs.
            val fragments = arrayOf("???", "")
            var arrayIndex = 1

            // Runs are start/end pairs in idxArray, so indexes 1 and 3 pick runs one and two into
            // slots 0 and 1; max keeps it to those two runs.
            while ((arrayIndex < idxArray.size) && (arrayIndex <= max)) {
                val st = idxArray[arrayIndex - 1]
                val end = idxArray[arrayIndex]
                val substring = tipStr.substring(st, end)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Converts entities such as &amp; to plain characters and drops any markup
                    // left in the run.
                    fragments[arrayIndex / 2] = Html.fromHtml(
                        substring,
                        Html.FROM_HTML_MODE_LEGACY
                    )
                        .toString()
                } else {
                    fragments[arrayIndex / 2] = Html.fromHtml(substring).toString()
                }
                arrayIndex += 2
            }
            return fragments
        }
        return null
    }

    /**
     * RMaps files carry no grids, so they never have a full tip; for MBTiles this also refreshes
     * the shared feature data.
     */
    fun getFullTip (ll: LatLng) : String? {

        var retvalue : String? = null

        if(mapType == RMAPS) {
            // retvalue stays null
        } else {
            if (getTipData(ll)) {
                retvalue = getHtmlUsingTemplate(FULL_TEMPLATE)
            }
        }
        return retvalue

    }

    /**
     * Reads one field of the last feature fetched by getTipData as text; returns "" when no
     * feature is loaded, the key is absent or null, or reading fails.
     */
    fun getJsonVal(key: String) : String {
        var retValue : String = ""
        try {
            jsonUtfGridData?.let{
                if (!it.isNull(key)) {
                    retValue = it.get(key).toString()
                }
            }
        } catch (e: Exception) {
        }
        return retValue
    }

    /**
     * Returns true only when a feature id was found under the point; its JSON, or null if
     * grid_data has no row for it, then replaces jsonUtfGridData. On any failure the previous data
     * is kept.
     */
    fun getTipData(ll: LatLng) : Boolean {

        if(mapType == RMAPS) {
            return false
        } else {
            val thisZoom : Int
            // Beyond the stored range, the deepest stored grid is used, since no grid exists at
            // overzoomed levels.
            if (zoomLevel <= maximumZoom) thisZoom = zoomLevel else thisZoom = maximumZoom
            val tilePixelXY : TilePixel = getTileAndPixel(ll, thisZoom)
            val utfGrid = getUTFGrid(tilePixelXY.xTile, tilePixelXY.yTile, thisZoom)

            if (utfGrid != null) {
                try {
                    val gridObj = JSONObject(utfGrid)
                    val keys: JSONArray = gridObj.get("keys") as JSONArray
                    val grid: JSONArray = gridObj.get("grid") as JSONArray

                    // A grid whose only key is empty has no features, so no lookup is done.
                    if  ((keys.length() == 1) && (keys.get(0) == ""))  {
                        return false
                    }

                    // Scales tile pixels to grid cells. Example: a 64-row grid gives numDiv 4, so
                    // pixel (130, 70) reads row 17, column 32.
                    val numDiv = TILE_SIZE / grid.length()
                    val numDivX = tilePixelXY.xPixel / numDiv
                    val numDivY = tilePixelXY.yPixel / numDiv
                    val gridChar = grid[numDivY].toString()
                    val gridCharCode = gridChar[numDivX].code
                    // The cell character becomes an index into keys, and the key's text must parse
                    // as the integer key_name stored in grid_data.
                    val keyID = DecodeUtfGridID(gridCharCode)
                    val keyIDData = keys[keyID].toString()
                    val keyIDInt = Integer.parseInt(keyIDData)
                    jsonUtfGridData = getInteractiveData(tilePixelXY.xTile, tilePixelXY.yTile, thisZoom, keyIDInt)

                    return true;

                } catch (e: Exception) {
                    Timber.v("getTipData() failed - on an overlay?")
                }
            }
        }
        return false;
    }

    /**
     * Both pixel coordinates come from the world-pixel functions lon2x and lat2y. For example, at
     * zoom 1, longitude 0 and latitude 0 map to world pixel (256, 256), which is tile (1, 1),
     * pixel (0, 0).
     */
    fun getTileAndPixel(ll: LatLng, zoom: Int): TilePixel {
        val tp = TilePixel()
        //x tile
        tp.xTile = lon2x(ll.longitude, zoom) / TILE_SIZE
        //y tile
        tp.yTile = lat2y(ll.latitude, zoom) / TILE_SIZE
        //x pixel
        tp.xPixel = lon2x(ll.longitude, zoom) % TILE_SIZE
        //y pixel
        tp.yPixel = lat2y(ll.latitude, zoom) % TILE_SIZE

        return tp
    }

    /**
     * Returns the first matching row's image bytes, or null when no row matches.
     */
    protected fun getTileBlob(x: Int, y: Int, zoom: Int) : ByteArray? {
        var blob : ByteArray? = null

        val columns: Array<String>
        val selection: String
        val selArgs: Array<String>

        if (mapType == MBTILES) {
            columns = arrayOf("tile_data")
            selection = "tile_row = ? AND tile_column = ? AND zoom_level = ?"
            // Flips the row because MBTiles rows count from the bottom. For example, y 0 at zoom 3
            // queries tile_row 7.
            selArgs = arrayOf((2.0.pow(zoom.toDouble()) - y).toInt().minus(1).toString(), x.toString(), zoom.toString())
            // the Y-coord of (0, 0) should be top left. MBTiles is upside down.
        } else {
            columns = arrayOf("image")
            selection = "x = ? AND y = ? AND z = ?"
            // RMaps rows are keyed on 17 minus the zoom, with x and y used unchanged.
            selArgs = arrayOf(x.toString(), y.toString(), (17 - zoom).toString())
        }

        // Throws if the database was closed after initialise.
        val cursor = mDatabase!!.query("tiles", columns, selection, selArgs, null, null, null)

        cursor?.let {
            it.moveToFirst()
            if (!it.isAfterLast) {
                blob = cursor.getBlob(0)
            }
            it.close()
        }

        return blob
    }

    /**
     * JSON nulls become empty strings, and template variables with no value in the data render as
     * "n/a". With no grid data loaded, or no template of that type in the map, null is returned.
     */
    private fun getHtmlUsingTemplate(type : Int): String? {

        // Any other type yields a null template, and the method then returns null after building
        // the parameters.
        val template : String? = if (type == TEASER_TEMPLATE) {
            strTeaserTemplate
        } else if (type == FULL_TEMPLATE) {
            strFullTemplate
        } else {
            null
        }
        val params = HashMap<String, String>()

        try {
            jsonUtfGridData!!.let{
                val length: Int = it.names().length()
                for (i in 0 until length) {
                    var value: String
                    val key = (it.names().getString(i))
                    if (it.isNull(key)) {
                        value = ""
                    } else {
                        value = it.get(key).toString()
                    }
                    Timber.v("key=" + key + ", val=" + value)
                    params[key] = value
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null

        }

        // "n/a" stands in for template variables that have no value in the data.
        val mustacheCompiler = Mustache.compiler().defaultValue("n/a")
        val tmpl = mustacheCompiler.compile(template ?: return null)
        return tmpl.execute(params)
    }

    /**
     * Looks up one feature's JSON by tile and key. It returns null when no row matches, because
     * the forced unwrap of a null string is caught, or when the text is not a JSON object.
     */
    private fun getInteractiveData(x: Int, y: Int, zoom: Int, key: Int): JSONObject? {

        var jsonString : String? = null

        val columns = arrayOf("key_json")
        val selection = "tile_row = ? AND tile_column = ? AND zoom_level = ? AND key_name = ?"
        // Same bottom-origin row flip as in getTileBlob.
        val selArgs = arrayOf((2.0.pow(zoom.toDouble()) - y).toInt().minus(1).toString(), x.toString(), zoom.toString(), key.toString())

        // the Y-coord of (0, 0) should be top left. MBTiles is upside down
        val cursor = mDatabase!!.query("grid_data", columns, selection, selArgs, null, null, null)
        if (cursor != null) {
            cursor.moveToFirst()
            if (!cursor.isAfterLast) {
                jsonString = cursor.getString(0)
            }
            cursor.close()
        }
        var retObj: JSONObject? = null
        try {
            retObj = JSONObject(jsonString!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return retObj
    }

    /**
     * Returns the decompressed UTFGrid JSON text for one tile. It returns null when the query
     * fails, no row exists, or the blob cannot be inflated.
     */
    private fun getUTFGrid(x: Int, y: Int, zoom: Int) : String? {
        val columns = arrayOf("grid")
        val selection = "tile_row = ? AND tile_column = ? AND zoom_level = ?"
        val selArgs = arrayOf((2.0.pow(zoom.toDouble()) - y).toInt().minus(1).toString(), x.toString(), zoom.toString())
            // the Y-coord of (0, 0) should be top left. MBTiles is upside down.

        var cursor : Cursor? = null
        var retUtfGridZipped : ByteArray? = null
        var retUtfGridUnzipped: String? = null

        try {
            cursor = mDatabase?.query("grids", columns, selection, selArgs, null, null, null)

            if (cursor == null) {
                return null
            }

            cursor.moveToFirst()
            if (!cursor.isAfterLast) {
                retUtfGridZipped = cursor.getBlob(0)
            }
            cursor.close()

            try {
                // A missing row leaves the blob null; decompress then throws on it, and the inner
                // catch leaves the result null.
                retUtfGridUnzipped = decompress(retUtfGridZipped)
            } catch (e : Exception) {
                Timber.v("getUtfGrid() failed - on an overlay?")
            }

        } catch (e: Exception) {
            // also probably an overlay
            return null
        } finally {
            cursor?.close()
        }
        return retUtfGridUnzipped
    }

    /**
     * Turns a grid character code into a zero-based key index by skipping two codes. Examples: 33
     * gives 1, 36 gives 3, and 94 gives 60.
     */
    fun DecodeUtfGridID(id: Int): Int {
        var idCalc = id
        if (idCalc >= 93) {
            idCalc -= 1
        }
        if (idCalc >= 35) {
            idCalc -= 1
        }
        idCalc -= 32
        return idCalc
    }

    /**
     * Draws a one-pixel frame plus the tile's x, y and zoom on a copy of the tile, then re-encodes
     * it as JPEG at quality 85.
     */
    private fun annotateTile(x: Int, y: Int, zoom: Int, blob: ByteArray): Tile {
        val bm = BitmapFactory.decodeByteArray(blob, 0, blob.size)
        val mutableBitmap: Bitmap = synchronized(bm) { bm.copy(bm.config, true) }
        val canvas = Canvas(mutableBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        canvas.drawRect(0f, 0f, TILE_SIZE.toFloat(), TILE_SIZE.toFloat(), paint)
        val xText: String = "(" + x + ", " + y + ")"
        val zText: String = "zoom = " + zoom
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 18f
        canvas.drawText(xText,  (TILE_SIZE / 2).toFloat(),  (TILE_SIZE / 2).toFloat(), paint)
        canvas.drawText(zText,  (TILE_SIZE / 2).toFloat(),  (TILE_SIZE * 2 / 3).toFloat(), paint)
        val byteArrayOutputStream = ByteArrayOutputStream()
        mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream)
        val tileImage = byteArrayOutputStream.toByteArray()
        return Tile(TILE_SIZE, TILE_SIZE, tileImage)
    }

    /**
     * Safe to repeat because the handle is nulled after closing; initialise relies on this when it
     * calls close first.
     */
    override fun close() {
        // NB may be called a number of times
        if (mDatabase != null) {
            mDatabase!!.close()
            mDatabase = null
        }
    }

    fun isTrilobiteMap () = isTrilobiteMap

    /**
     * Inclusive on both ends; with no stored limits every zoom passes.
     */
    fun isZoomLevelAvailable(zoom: Int): Boolean {
        return zoom >= this.minimumZoom && zoom <= this.maximumZoom
    }

    fun isInteractive ()  = isInteractive

    /**
     * Makes the next getTipData use the deepest stored grid, whatever zoom was last requested.
     */
    fun setToMaximumZoom (){
        zoomLevel = maximumZoom
    }

    /**
     * Treats a read failure, including a missing grid_data table, as not interactive.
     */
    private fun setInteractive() {
        // the map is interactive if it has any grid data
        var cursor: Cursor? = null
        try {
            cursor = mDatabase!!.rawQuery("SELECT * FROM grid_data LIMIT 1", null)
            if (cursor != null) {
                cursor.moveToFirst()
                if (cursor.isAfterLast) {
                    isInteractive = false
                } else {
                    isInteractive = true
                }
                cursor.close()
            } else {
                isInteractive = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            isInteractive = false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Defaults to MBTILES, so a failed query also leaves the file treated as MBTiles.
     */
    fun calculateMapType() {
        // RMaps files have an 'info' table, MBTiles files don't
        mapType = MBTILES
        var cursor: Cursor? = null
        try {
            // sqlite_master lists every table, so any row named info marks the RMaps layout.
            cursor = mDatabase!!.rawQuery("SELECT * FROM sqlite_master WHERE name='info'", null)
            if (cursor != null) {
                cursor.moveToFirst()
                if (cursor.isAfterLast) {
                    mapType = MBTILES
                } else {
                    mapType = RMAPS
                }
                cursor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Both templates are cleared first, so a file without a template section leaves null and never
     * keeps a previous file's template.
     */
    protected fun getMustacheTemplates() {
        strTeaserTemplate = null
        strFullTemplate = null
        if (mapType == RMAPS) {
            return
        }
        var cursor: Cursor? = null
        try {
            cursor = mDatabase!!.rawQuery("SELECT value from metadata WHERE name = 'template'", null)
            if (cursor != null) {
                cursor.moveToFirst()
                if (!cursor.isAfterLast) {
                    // Only the text strictly between each opening marker and its closing marker is
                    // kept. For example, "{{#__teaser__}}T{{/__teaser__}}" stores "T". A section
                    // missing its closing marker stays null.
                    val template: String = cursor.getString(0)!!
                    var teaserStart = template.indexOf("{{#__teaser__}}")
                    if (teaserStart >= 0) {
                        teaserStart += 15 // length of "{{#__teaser__}}"
                        val teaserEnd = template.indexOf("{{/__teaser__}}", teaserStart)
                        if (teaserEnd >= 0) {
                            strTeaserTemplate = template.substring(teaserStart, teaserEnd)
                        }
                    }
                    var fullStart = template.indexOf("{{#__full__}}")
                    if (fullStart >= 0) {
                        fullStart += 13 // length of "{{#__full__}}"
                        val fullEnd = template.indexOf("{{/__full__}}", fullStart)
                        if (fullEnd >= 0) {
                            strFullTemplate = template.substring(fullStart, fullEnd)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns the metadata name for MBTiles files, or "" for other layouts, a closed database, a
     * missing row, or a read failure.
     */
    protected fun getName(): String {
        var name = ""
        if (mapType != MBTILES) {
            return ""
        }
        if (isDatabaseAvailable()) {
            val columns = arrayOf("value")
            val selArgs = arrayOf("name")
            var cursor: Cursor? = null
            try {
                cursor = mDatabase!!.query("metadata", columns, "name = ?", selArgs, null, null, null)
                cursor!!.moveToFirst()
                if (!cursor.isAfterLast) {
                    name = cursor.getString(0)
                }
                cursor.close()
            } catch (e: Exception) {
                return name
            } finally {
                cursor?.close()
            }
        }
        return name
    }

    /**
     * Sets pointGeom only when the metadata description contains geometry=point in any letter
     * case; other outcomes, including errors, leave it false.
     */
    protected fun calcGeomPoint() {
        pointGeom = false
        if (isDatabaseAvailable() && mapType == MBTILES) {
            val columns = arrayOf("value")
            val selArgs = arrayOf("description")
            var cursor: Cursor? = null
            try {
                cursor = mDatabase!!.query("metadata", columns, "name = ?", selArgs, null, null, null)
                cursor!!.moveToFirst()
                if (!cursor.isAfterLast) {
                    val description: String = cursor.getString(0)
                    if (description.lowercase(Locale.getDefault()).contains("geometry=point")) {
                        pointGeom = true
                    }
                }
                cursor.close()
            } catch (e: Exception) {
                return
            } finally {
                cursor?.close()
            }
        }
    }

    /**
     * A missing row or a failed read leaves the earlier limit, which is the full Int range on a
     * new provider.
     */
    protected fun calculateZoomConstraints() {
        if (isDatabaseAvailable()) {
            if (mapType == RMAPS) {
                val columns = arrayOf("minzoom", "maxzoom")
                var cursor: Cursor? = null
                try {
                    cursor = mDatabase!!.query("info", columns, "minzoom is not null", null, null, null, null)
                    cursor!!.moveToFirst()
                    if (!cursor.isAfterLast) {
                        // RMaps stores zoom levels as (17 - zoom)
                        maximumZoom = 17 - Integer.parseInt(cursor.getString(0))
                        minimumZoom = 17 - Integer.parseInt(cursor.getString(1))
                    }
                    cursor.close()
                } catch (e: Exception) {
                    // keep the current zoom constraints
                } finally {
                    cursor?.close()
                }
            } else {
                // Minimum and maximum are read in separate queries, so one can be found while the
                // other keeps its default.
                val columns = arrayOf("value")
                val minArgs = arrayOf("minzoom")
                val maxArgs = arrayOf("maxzoom")
                var cursor: Cursor? = null
                try {
                    cursor = mDatabase!!.query("metadata", columns, "name = ?", minArgs, null, null, null)
                    cursor!!.moveToFirst()
                    if (!cursor.isAfterLast) {
                        minimumZoom = cursor.getInt(0)
                    }
                    cursor.close()
                } catch (e: Exception) {
                    // keep the current minimum zoom
                } finally {
                    cursor?.close()
                }
                try {
                    cursor = mDatabase!!.query("metadata", columns, "name = ?", maxArgs, null, null, null)
                    cursor!!.moveToFirst()
                    if (!cursor.isAfterLast) {
                        maximumZoom = cursor.getInt(0)
                    }
                    cursor.close()
                } catch (e: Exception) {
                    // keep the current maximum zoom
                } finally {
                    cursor?.close()
                }
            }
            Timber.v("max zoom=" + maximumZoom.toString() + ", min zoom=" + minimumZoom.toString())
        }
    }

    /**
     * Any parse or query failure leaves bounds as it was, null on a new provider.
     */
    fun calculateBounds() {
        if (isDatabaseAvailable()) {
            if (mapType == MBTILES) {
                val columns = arrayOf("value")
                val selArgs = arrayOf("bounds")
                var cursor: Cursor? = null
                try {
                    cursor = mDatabase!!.query("metadata", columns, "name = ?", selArgs, null, null, null)
                    cursor!!.moveToFirst()
                    if (!cursor.isAfterLast) {
                        val value: String = cursor.getString(0)
                        // bounds are stored as "west, south, east, north"
                        val parts = value.split(",\\s*".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val west = parts[0].toDouble()
                        val south = parts[1].toDouble()
                        val east = parts[2].toDouble()
                        val north = parts[3].toDouble()
                        val northEast = LatLng(north, east)
                        val southWest = LatLng(south, west)
                        bounds = LatLngBounds(southWest, northEast)
                    }
                    cursor.close()
                } catch (e: Exception) {
                    // bounds stay unchanged
                } finally {
                    cursor?.close()
                }
            } else {
                val columns = arrayOf("min(x)", "min(y)", "max(x)", "max(y)")
                var cursor: Cursor? = null
                try {
                    // Scans the stored tiles at the deepest zoom, converted to RMaps'
                    // 17-minus-zoom key, to find the covered tile range.
                    cursor = mDatabase!!.query("tiles", columns, "z = (17-" + maximumZoom + ")", null, null, null, null)
                    cursor!!.moveToFirst()
                    if (!cursor.isAfterLast) {
                        val minX = cursor.getInt(0)
                        val minY = cursor.getInt(1)
                        val maxX = cursor.getInt(2)
                        val maxY = cursor.getInt(3)
                        val west = tile2lon(minX, maximumZoom)
                        // maxY + 1 and maxX + 1 take the far edges of the last tiles. For example,
                        // at zoom 1, tile2lon(1, 1) is 0 degrees, the east edge of column 0.
                        val south = tile2lat(maxY + 1, maximumZoom)
                        val east = tile2lon(maxX + 1, maximumZoom)
                        val north = tile2lat(minY, maximumZoom)
                        val northEast = LatLng(north, east)
                        val southWest = LatLng(south, west)
                        bounds = LatLngBounds(southWest, northEast)
                    }
                    cursor.close()
                } catch (e: Exception) {
                    // bounds stay unchanged
                } finally {
                    cursor?.close()
                }
            }
            Timber.v("bounds=" + bounds.toString())
        }
    }

    companion object {
        private val TAG = "MBTilesProvider"
        private val TILE_SIZE = 256
        /**
         * Zooms up to maximumZoom + 3 are built by enlarging stored tiles; deeper requests show
         * zoomOutBitmap.
         */
        private val OVERZOOM_LIMIT = 3
        private val TEASER_TEMPLATE = 1
        private val FULL_TEMPLATE = 2
        protected val MBTILES = 1
        protected val RMAPS = 2

        /**
         * TILE_SIZE shl (zoom - 1) is half the world's width in pixels at that zoom. For example,
         * at zoom 2 this is 512, so longitude -180 gives 0, 0 gives 512, and 90 gives 768.
         */
        internal fun lon2x(longitude: Double, zoom: Int): Int {
            return Math.round((TILE_SIZE shl (zoom - 1)) + longitude * (TILE_SIZE shl (zoom - 1)) / 180).toInt()
        }

        /**
         * Spherical Mercator y measured down from the top. Latitude 0 gives half the world height,
         * for example 256 at zoom 1, and northern latitudes give smaller values.
         */
        internal fun lat2y(latitude: Double, zoom: Int): Int {
            return (Math.round((TILE_SIZE shl (zoom - 1)) - ((TILE_SIZE shl (zoom - 1)) / Math.PI * Math.log((1 + Math.sin(Math.PI * latitude / 180)) / (1 - Math.sin(Math.PI * latitude / 180))) / 2)).toInt())
        }

        /**
         * Returns the longitude of a tile column's west edge. For example, column 2 at zoom 2
         * gives 0 degrees.
         */
        internal fun tile2lon(x: Int, z: Int): Double {
            return x / 2.0.pow(z.toDouble()) * 360.0 - 180
        }

        /**
         * Returns the latitude of a tile row's north edge. Row 0 gives about 85.05 degrees at any
         * zoom, and row 2^z gives its negative.
         */
        internal fun tile2lat(y: Int, z: Int): Double {
            val n = Math.PI - 2.0 * Math.PI * y / 2.0.pow(z.toDouble())
            return Math.toDegrees(atan(sinh(n)))
        }

        @Throws(IOException::class, DataFormatException::class)
        fun decompress(data : ByteArray?) : String {
            // Uses zlib-format inflation. A null input throws at the size check below.
            val inflater = Inflater()
            inflater.setInput(data)

            val outputStream = ByteArrayOutputStream(data!!.size)
            // The scratch buffer is 50 times the input size, and output grows past it over
            // repeated inflate calls.
            val buffer = ByteArray(data.size * 50)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                outputStream.write(buffer, 0, count)
            }
            outputStream.close()

            // Bytes become text through the platform default charset.
            val output = outputStream.toString()

            Timber.v("Original: ${data.size}")
            Timber.v("Inflated: ${output.length}")

            return output

        }
    }
}
