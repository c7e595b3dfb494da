/*
 * Keeps trails, their ordered GPS points and standalone map locations in one SQLite file inside
 * the app's trails folder. initialiseDatabase must run first, because it opens the shared db
 * connection that every other method uses. The read methods call db!! and throw if it is not open,
 * while the write methods use db?. and do nothing if it is not open. Reads rebuild part of a
 * caller's in-memory list for an id range, and writes insert, update or delete single rows. Writes
 * can be grouped with beginTransaction and then endTransaction or rollbackTransaction. close
 * releases the connection so a later initialiseDatabase can reopen it.
 */
package solutions.trilobite.geologymapslibrary

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import timber.log.Timber

class SQLiteTrails {
    val TAG = "SQLiteTrails"
    /**
     * Stays null until initialiseDatabase opens the file, and is set back to null by close.
     */
    var db: SQLiteDatabase? = null

    // table names of the trails database
    val DBNAME = "trails.sqlite"
    val LOCATION = "location"
    val TRAIL = "trail"
    val COORD = "coord"

    // field names used in the trails database
    val ID = "id"
    val TITLE = "title"
    val DESCR = "descr"
    val COLOUR = "colour"
    val LONGITUDE = "longitude"
    val LATITUDE = "latitude"
    val SEQNO = "seqno"
    val TRAILID = "trailid"
    val SPEED = "speed"

    /**
     * Returns 0 on success, -4 if no app folder is available, -1 if the folder cannot be created,
     * -2 if the file cannot be opened and -3 if a schema statement fails. With firstTime false it
     * only opens the connection and creates no tables.
     */
    fun initialiseDatabase(ctx: Context, firstTime: Boolean): Int {

        // make sure the trails subfolder exists
        var dir = MyUtils.getAppFolder("trails", ctx.applicationContext)
        if (dir === null) return (-4)
        // A plain file in the folder's place is deleted so that mkdirs can create a directory
        // there.
        if (dir.exists() && !dir.isDirectory) dir.delete()
        if (!dir.exists()) {
            val success = dir.mkdirs()
            if (!success) {
                Toast.makeText(ctx.applicationContext, "Unable to create trails directory.", Toast.LENGTH_SHORT).show()
                return (-1)
            }
        }

        // connect the database, building if necessary
        val path = dir.absolutePath + "/" + DBNAME
        // An open connection is reused as it is, so a second call never reopens the file.
        if (db == null) {
            try {
                db = SQLiteDatabase.openOrCreateDatabase(path, null)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(ctx.applicationContext, "Unable to create trails database.", Toast.LENGTH_SHORT).show()
                return (-2)
            }
        }
        if (!firstTime) return (0)

        val sqlStatements = ArrayList<String>()

        // the trails database uses three tables...

        // trail table
        var sql = "\n            CREATE TABLE  IF NOT EXISTS $TRAIL (\n"
        sql += "\t        $ID\tINTEGER NOT NULL,\n"
        sql += "\t        $TITLE\tTEXT NOT NULL,\n"
        sql += "\t        $DESCR\tTEXT NOT NULL,\n"
        sql += "\t        PRIMARY KEY($ID))\n        "
        sqlStatements.add(sql)

        // coord table
        sql = "\n            CREATE TABLE  IF NOT EXISTS $COORD (\n"
        // The autoincrementing seqno keeps the insertion order of points, and readTrails sorts by
        // it to rebuild each path.
        sql += "        \t$SEQNO\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
        sql += "\t        $TRAILID\tINTEGER NOT NULL,\n"
        sql += "\t        $LATITUDE\tREAL NOT NULL,\n"
        sql += "\t        $LONGITUDE\tREAL NOT NULL,\n"
        sql += "\t        $SPEED\tREAL NOT NULL)\n        "
        sqlStatements.add(sql)

        // location table
        sql = "\n            CREATE TABLE  IF NOT EXISTS $LOCATION (\n"
        sql += "\t        $ID\tINTEGER NOT NULL,\n"
        sql += "\t        $TITLE\tTEXT NOT NULL,\n"
        sql += "\t        $DESCR\tTEXT NOT NULL,\n"
        sql += "\t        $LONGITUDE\tREAL NOT NULL,\n"
        sql += "\t        $LATITUDE\tREAL NOT NULL,\n"
        sql += "\t        PRIMARY KEY($ID))\n        "
        sqlStatements.add(sql)

        // now index them...
        sql = "CREATE INDEX  IF NOT EXISTS index_coord_on_trailid ON coord (trailid)"
        sqlStatements.add(sql)
        sql = "CREATE INDEX  IF NOT EXISTS index_location_on_longitude_latitude ON location (longitude, latitude)"
        sqlStatements.add(sql)

        // try creating all tables and indices...
        for(sql in sqlStatements) {
            try {
                db?.execSQL(sql)
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.v("Unable to " + sql.substring(0, 60))
                return (-3)
            }
        }

        // alter table to add colour for existing installations (the exception is expected once the column exists)
        try {
            // The location DDL above has no colour column, so this statement adds it on both new
            // and older databases.
            db?.execSQL("ALTER TABLE $LOCATION ADD COLUMN $COLOUR TEXT")
        }
        catch (ignore: Exception) { Timber.v("Unable to ALTER TABLE $LOCATION ADD COLUMN $COLOUR TEXT")}

        return (0)
    }
    
    /**
     * Replaces every trail whose id lies in idStart..idFinish, inclusive, and keeps the others.
     * Because of the inner join, a trail with no coord rows is not read back.
     */
    fun readTrails(trails: MutableList<TrailGPS>, idStart: Int, idFinish: Int) {

        // cleanse in-memory list of records within the designated idStart/idFinish range (these will be regenerated)
        var i = trails.size
        // The list is walked backwards so that removeAt does not shift entries that have not been
        // checked yet.
        while (--i >= 0) {
            if (trails[i].id < idStart || trails[i].id > idFinish) continue
            trails.removeAt(i)
        }

        // read the records from the database...
        val sql = "SELECT $ID, $TITLE, $DESCR, $COORD.* FROM $COORD INNER JOIN $TRAIL ON $TRAIL.$ID = $COORD.$TRAILID WHERE $ID >= $idStart AND $ID <= $idFinish ORDER BY $SEQNO"
        val cursor: Cursor = db!!.rawQuery(sql, null)
        var polyId = 0
        // poly is read only after polyId has become non-zero, which happens only after the first
        // assignment.
        lateinit var poly: TrailGPS
        while (cursor.moveToNext()) {
            val id = cursor.getInt(cursor.getColumnIndexOrThrow(ID))
            // when id changes, start a new poly...
            if (polyId == 0 || polyId != id) {
                // add the previous poly
                if (polyId != 0) trails.add(poly)

                // start the new one
                polyId = id
                val title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE))
                val descr = cursor.getString(cursor.getColumnIndexOrThrow(DESCR))
                poly = TrailGPS(id)
                poly.title = title
                poly.descr = descr
            }

            // add the coord
            val latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE))
            val longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE))
            // Speed is stored as REAL but read here as a float.
            val speed = cursor.getFloat(cursor.getColumnIndexOrThrow(SPEED))
            poly.addPoint(LatLng(latitude, longitude), speed)
        }
        cursor.close()
        // finish off the last poly
        if (polyId != 0) trails.add(poly)
    }

    /**
     * Uses the same inclusive id-range replacement as readTrails and appends the rows in ascending
     * id order.
     */
    fun readLocations(locations: MutableList<LocationGPS>, idStart: Int, idFinish: Int) {

        // cleanse in-memory list of records within the designated idStart/idFinish range (these will be regenerated)
        var i = locations.size
        while (--i >= 0) {
            if (locations[i].id < idStart || locations[i].id > idFinish) continue
            locations.removeAt(i)
        }

        // read the records from the database...
        val sql = "SELECT * FROM $LOCATION WHERE $ID >= $idStart AND $ID <= $idFinish ORDER BY $ID"
        val cursor: Cursor = db!!.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            // add the point
            val id = cursor.getInt(cursor.getColumnIndexOrThrow(ID))
            val latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE))
            val longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE))
            val descr = cursor.getString(cursor.getColumnIndexOrThrow(DESCR))
            val title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE))
            // For rows that existed before the colour column was added, this column holds no
            // value.
            val hexColour = cursor.getString(cursor.getColumnIndexOrThrow(COLOUR))
            locations.add(LocationGPS(id, title, descr, hexColour, latitude, longitude))
        }
        cursor.close()
    }

    /**
     * Writes the trail row and all of its points in one transaction. An insert failure is only
     * logged, and the transaction is still marked successful and committed.
     */
    fun writeEntireTrail(id: Int, title: String, descr: String, coords: List<GpsCoordSerial>) {
        db?.beginTransaction()

        Timber.v("Writing trail:$id, title=$title")

        // write the trail record...
        var cv = ContentValues()
        cv.put(ID, id)
        cv.put(TITLE, title)
        cv.put(DESCR, descr)
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
        var result: Long? = db?.insert(TRAIL, null, cv)
        if (result != null && result == -1L) Timber.v("*INSERT failure for TRAIL table.")

        // ...then its coords
        if (coords.size > 0) {
            for (si in coords.indices) {
                cv = ContentValues()
                cv.put(TRAILID, id)
                cv.put(LATITUDE, coords[si].latLng.latitude)
                cv.put(LONGITUDE, coords[si].latLng.longitude)
                cv.put(SPEED, coords[si].speed)
                result = db?.insert(COORD, null, cv)

                // -1 if failed to insert
                if (result != null && result == -1L) Timber.v("*INSERT failure for COORD table.")
            }
        }

        // commit transaction
        db?.setTransactionSuccessful()
        db?.endTransaction()
    }

    /**
     * The caller must end this with either endTransaction or rollbackTransaction.
     */
    fun beginTransaction() { db?.beginTransaction() }

    /**
     * Marks the transaction successful before ending it, so the changes are committed.
     */
    fun endTransaction() { db?.setTransactionSuccessful(); db?.endTransaction() }

    /**
     * Ends the transaction without marking it successful, so SQLite discards its changes.
     */
    fun rollbackTransaction() { db?.endTransaction() }

    /**
     * Writes only the trail header. Its points are added separately with writeCoordRecord using
     * the same id.
     */
    fun writeTrailRecord(id: Int, title: String, descr: String) {
        val cv = ContentValues()
        cv.put(ID, id)
        cv.put(TITLE, title)
        cv.put(DESCR, descr)
        val result = db?.insert(TRAIL, null, cv)

        // -1 if failed to insert
        if (result != null && result == -1L) Timber.v("INSERT failure for TRAIL table.")
    }

    /**
     * A null result means db was not open. When no row matches, rows is 0 and nothing is logged.
     */
    fun updateTrailRecord(id: Int, title: String, descr: String) {
        val cv = ContentValues()
        cv.put(TITLE, title)
        cv.put(DESCR, descr)
        val whereClause = "$ID = ?"
        val whereArgs = arrayOf(id.toString())
        val rows = db?.update(TRAIL, cv, whereClause, whereArgs)
        if (rows == null) {
            // log the failure
            Timber.v("ERROR: Update to TRAIL failed.")
        } else if (rows > 1) {
            // warn about multiple record update
            Timber.v("WARNING: Update to TRAIL applied to $rows records (ie. more than 1).")
        }
    }

    /**
     * Each call adds one point, and its seqno places it after every point written before.
     */
    fun writeCoordRecord(id: Int, coord: LatLng, speed: Double) {
        val cv = ContentValues()
        cv.put(TRAILID, id)
        cv.put(LATITUDE, coord.latitude)
        cv.put(LONGITUDE, coord.longitude)
        cv.put(SPEED, speed)
        val result = db?.insert(COORD, null, cv)

        // -1 if failed to insert
        if (result != null && result == -1L) Timber.v("INSERT failure for COORD table.")
    }

    /**
     * The colour is stored as the given text, in the same form as the entries of palette.
     */
    fun writeLocationRecord(id: Int, title: String, descr: String, hexColour: String, coord: LatLng) {
        val cv = ContentValues()
        cv.put(ID, id)
        cv.put(TITLE, title)
        cv.put(DESCR, descr)
        cv.put(COLOUR, hexColour)
        cv.put(LATITUDE, coord.latitude)
        cv.put(LONGITUDE, coord.longitude)
        val result = db?.insert(LOCATION, null, cv)

        // -1 if failed to insert
        if (result != null && result == -1L) Timber.v("INSERT failure for LOCATION table.")
    }

    /**
     * Only title, descr and colour change, and the stored coordinates stay as they are.
     */
    fun updateLocationRecord(id: Int, title: String, descr: String, hexColour: String) {
        val cv = ContentValues()
        cv.put(TITLE, title)
        cv.put(DESCR, descr)
        cv.put(COLOUR, hexColour)
        val whereClause = "$ID = ?"
        val whereArgs = arrayOf(id.toString())
        val rows = db?.update(LOCATION, cv, whereClause, whereArgs)
        if (rows == null) {
            // log the failure
            Timber.v("ERROR: Update to LOCATION failed.")
        } else if (rows > 1) {
            // warn about multiple record update
            Timber.v("WARNING: Update to LOCATION applied to $rows records (ie. more than 1).")
        }
    }

    /**
     * The id text contains no wildcard, so LIKE matches only that id. Any result other than
     * exactly one deleted row is logged.
     */
    fun deleteLocation(id: Int) {
        val whereClause = "$ID LIKE ?"
        val whereArgs = arrayOf(id.toString())
        val rows = db?.delete(LOCATION, whereClause, whereArgs)
        if (rows == null || rows != 1) Timber.v("DELETE failure for LOCATION table.")
    }

    /**
     * Points are deleted before the trail row. A trail that had no points logs a COORD failure,
     * even though its trail row is still removed.
     */
    fun deleteTrail(id: Int) {
        var whereClause = "$TRAILID LIKE ?"
        var whereArgs = arrayOf(id.toString())
        var rows = db?.delete(COORD, whereClause, whereArgs)
        if (rows != null && rows < 1) Timber.v("DELETE failure for COORD table.")

        whereClause = "$ID LIKE ?"
        whereArgs = arrayOf(id.toString())
        rows = db?.delete(TRAIL, whereClause, whereArgs)
        if (rows != null && rows != 1) Timber.v("DELETE failure for TRAIL table.")
    }

    /**
     * Shared by every instance, with no need for an open database.
     */
    companion object {
        // palette for trails and locations point colours
        val palette = arrayListOf(
            "#FFFFFF", "#CDCDCD", "#808080", "#000000",
            "#8B4513", "#00FF00", "#0066FF", "#FFFF00",
            "#008000", "#00CCFF", "#FF69B4", "#FFC0CB",
            "#000096", "#6633F7", "#F07F5A", "#F7C758"
        )

        // default colour for point - pink
        val defaultColour = palette[10]
    }

    /**
     * Setting db back to null lets a later initialiseDatabase open a fresh connection.
     */
    fun close() {
        db?.let {
            it.close()
            db = null
        }
    }
}
