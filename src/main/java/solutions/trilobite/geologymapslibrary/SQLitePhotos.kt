package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

class SQLitePhotos {

    /**
     * These fields are shared by every SQLitePhotos instance, so one open database and one count
     * serve them all.
     */
    companion object {
        private const val TAG = "SQLitePhotos"
        private const val sqlName: String = "appdata.sqlite"
        private var cacheFile: File? = null
        private var db: SQLiteDatabase? = null
        /**
         * The error codes are negative so they are distinct from the 0 returned on success.
         */
        private const val OPEN_DB_ERR = -4
        private const val COPY_DB_ERR = -5
        var numPhotos = 0
    }

    /**
     * getData()
     *
     * Fetch data for the given lithology code, photos from the given state first,
     * then ordered by distance from the tapped location
     *
     * @param   state       State whose photos are listed first
     * @param   lithcode    Lithology code to fetch data for
     * @param   data        List the PhotoData objects (data for each photo) are appended to
     * @return  true if the query succeeded, false otherwise
     */
    fun getData(
        state: String,
        lithcode: String,
        data: MutableList<HTMLDetailsActivity.PhotoData>
    ): Boolean {

        // Query database for the specified lithology code
        val columns = arrayOf(                                                  // Columns to return in the query result set
            "name",             //  0
            "symbol",           //  1
            "title",            //  2
            "caption",          //  3
            "location",         //  4
            "copyright",        //  5
            "credit",           //  6
            "url",              //  7
            "state",            //  8
            "country",          //  9
            "photo",            // 10
            "lng",              // 11
            "lat"               // 12
        )

        // Parameters for the query
        val selectionArgs = arrayOf<String>(                       // Values to query for
            lithcode,
        )

        // Query parameter for the sort order (uppercase required for SQLIte case)
        val stateUC = state.uppercase(Locale.getDefault())
        // Locale.ENGLISH keeps the decimal point a '.' so the numbers stay valid SQL. The sort key
        // is the squared distance in degrees, so it only ranks rows. For a tap at lng -105.5, lat
        // 40.25 this gives "(-105.500000-lng)*(-105.500000-lng) + (40.250000-lat)*(40.250000-lat)
        // ASC".
        val distanceOrder = String.format(
            Locale.ENGLISH, "(%1\$f-lng)*(%1\$f-lng) + (%2\$f-lat)*(%2\$f-lat) ASC",
            MainActivity.tapLatLng.longitude,
            MainActivity.tapLatLng.latitude
        )
        // Single quotes are doubled so the state can't break out of the SQL literal
        val sortOrder = "UPPER(state)=\'${stateUC.replace("'", "''")}\' DESC, $distanceOrder"

        Timber.v("getData() - lithcode = '${selectionArgs[0]}'")

        // Run the query on the open database
        var query: net.sqlcipher.Cursor? = null
        try
        {
            // If openDB() has not succeeded, db!! throws here; the catch below turns that into a
            // false return.
            query = db!!.query("tt_photos", columns, "symbol = ?", selectionArgs,
                null, null, sortOrder)

            // Parse Cursor object returned by query
            query.moveToFirst()
            while (!query.isAfterLast) {
                Timber.v("getData() - ${query.getString(0)}")   // Log the name of each entry

                // Append the entry to the result as a PhotoData object
                data.add(HTMLDetailsActivity().PhotoData(
                    name      = query.getString( 0),
                    symbol    = query.getString( 1),
                    title     = query.getString( 2),
                    caption   = query.getString( 3),
                    location  = query.getString( 4),
                    copyright = query.getString( 5),
                    credit    = query.getString( 6),
                    url       = query.getString( 7),
                    state     = query.getString( 8),
                    country   = query.getString( 9),
                    photo     = query.getBlob(   10),
                    lng       = query.getDouble( 11),
                    lat       = query.getDouble( 12)
                ))

                // Move to next Cursor entry from result
                query.moveToNext()
            }
            query.close()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            query?.close()
            return false
        }
        return true
    }

    /**
     * pingIfNoPhotos()
     *
     * If there are no photos to display, ping the user by sound a 'ping' sound
     * from the 'acty' activity using the application context of 'ctx'
     *
     * @param   acty        An activity we can access the UI thread to ping
     * @param   ctx         The context whose application context is used to play a sound
     * @param   lithcode    The lithology code of the section the user just selected
     */
    fun pingIfNoPhotos(acty: WeakReference<Activity>, ctx: android.content.Context, lithcode: String) {
        val appContext = ctx.applicationContext
        updateNumPhotos(lithcode)
        // numPhotos is the count stored by the call above, 0 if that call returned early.
        if (numPhotos == 0) {
            // The sound is started from the activity's UI thread, and the application context
            // keeps the player from holding the activity. The player is released when it ends.
            acty.get()!!.runOnUiThread {
                MediaPlayer.create(appContext, R.raw.ping).run { setOnCompletionListener { it.release() }; start() }
            }
        }
    }

    /**
     * Returns 0 when the database is open or already was, and OPEN_DB_ERR if opening fails. If
     * createNewCachedDB() has not run yet, it also returns 0 without opening anything. The
     * database is opened read-only.
     */
    fun openDB(ctx: android.content.Context): Int {
        // Open a SQLite database if not already open
        if ((db == null) && (cacheFile != null))
        {
            // Open the encrypted copy of the database in the external cache directory
            SQLiteDatabase.loadLibs(ctx)
            val password = "DB_PASSWORD_PLACEHOLDER"
            try {
                db = SQLiteDatabase.openDatabase(cacheFile!!.absolutePath, password, null,
                    SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            } catch (e: Exception) {
                Timber.v("FAILED TO OPEN PHOTOS DATABASE: ${cacheFile!!.absolutePath}")
                return OPEN_DB_ERR
            }
        }
        return 0
    }

    fun close() {
        // Close a SQLite database if already open
        Timber.v("Closing PHOTOS database")
        // Safe to call repeatedly. Clearing db lets openDB() open it again.
        if (db != null) {
            db!!.close()
            db = null
        }
    }

    /**
     * Any open database is closed first, so openDB() must be called again afterwards. The copy
     * runs at most once per process, because cacheFile is set once a copy has succeeded.
     */
    fun createNewCachedDB(ctx: android.content.Context): Int {
        // Copy the database from the assets into the external cache directory (only once)
        if (db != null) close()
        if (cacheFile == null) {

            // The copy goes to the external cache directory and overwrites any file with the same
            // name there.
            val copy = File(ctx.externalCacheDir, sqlName)
            try {
                // Open the input stream to the database (file in "assets/sqlite" folder)
                val instream = ctx.assets.open("sqlite/$sqlName")
                try {
                    val outstream = FileOutputStream(copy)
                    try {
                        // Transfer bytes from the inputfile to the outputfile
                        val buffer = ByteArray(1024 * 1024)
                        var length = instream.read(buffer)
                        while (length > 0) {
                            outstream.write(buffer, 0, length)
                            length = instream.read(buffer)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return COPY_DB_ERR
                    } finally {
                        outstream.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    return COPY_DB_ERR
                } finally {
                    instream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return COPY_DB_ERR
            }
            cacheFile = copy
        }
        return 0
    }

    /**
     * updateNumPhotos()
     *
     * Update the count of photos for the specified lithology
     *
     * @param   lithcode    The lithology code for which to search
     * @return              The number of photos found for this lithology
     **/
    fun updateNumPhotos(lithcode: String): Int {
        // No count from an earlier lithology outlasts an early return below
        numPhotos = 0
        // Return early if we don't have a database
        if (db == null) return 0

        // Query database for the specified lithology code
        val columns = arrayOf(                              // Columns to return in the query result set
            "count(*)",         // 0
        )

        // Parameters for the query
        val selectionArgs = arrayOf<String>(                // Values to query for
            lithcode,
        )

        var count = 0
        try {
            val query = db!!.query(
                "tt_photos", columns, "symbol = ?", selectionArgs,
                null, null, null
            )

            // Parse Cursor object returned by query
            query.moveToFirst()
            // count(*) yields one row even when nothing matches; this check only covers an empty
            // cursor.
            if (!query.isAfterLast) {
                count = query.getInt(0)
                Timber.v("getNumPhotos() - ${query.getInt(0)}")   // Log the count
            }
            query.close()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return 0
        }
        // numPhotos takes the count here, after a successful query; the early returns leave it 0.
        numPhotos = count
        return count
    }
}
