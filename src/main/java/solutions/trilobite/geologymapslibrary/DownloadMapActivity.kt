/*
 * Downloads a map or GeoJSON layer from an http or https intent through the system DownloadManager
 * into one fixed temporary file, shows its progress, and then moves or copies the file into the
 * map folder the user picked. onCreate checks the file name and starts the download, and for maps
 * listed in the subscription mappings it also checks the Play Billing subscription. updateProgress
 * runs a background thread that polls the manager every 500 ms, checks free space once the total
 * size is known, and on success either renames the temporary file or hands it to copyToSDCard and
 * watchCopyToSDCard. Download state is kept in companion fields so a recreated activity resumes
 * showing it, and onStop also writes it to the secure preferences. Worker threads change the
 * screen only through initialUI, updateProgressBar and finalUI, which post to the UI thread, and
 * cancelOrClose removes the download, resets the shared state and finishes.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.github.rtoshiro.secure.SecureSharedPreferences
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.io.IOException
import java.net.URL

import timber.log.Timber

/**
 * The activity itself is the listener for the storage spinner's selections and touches, the
 * permission result and purchase updates, so each of those callbacks is a method of this class.
 */
@Suppress("DEPRECATION")
@ExperimentalStdlibApi
class DownloadMapActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, View.OnTouchListener, ActivityCompat.OnRequestPermissionsResultCallback, PurchasesUpdatedListener {
    /**
     * Nullable on purpose: cancelOrClose sets it to null, and the polling thread returns as soon
     * as it finds it null.
     */
    private var downloadMgr: DownloadManager? = null
    private var mReceiver: BroadcastReceiver? = null
    private var intentFilter: IntentFilter? =  null
    /**
     * Every download writes to this one name, so only one download at a time can use it, and
     * StartDownload removes any leftover file first.
     */
    private val tempFile = "download.mbtiles"
    /**
     * Set in onCreate from the app's external Downloads folder, the same place
     * setDestinationInExternalFilesDir writes to, so tempPath plus tempFile is the file the
     * manager produces.
     */
    private var tempPath: String? = null
    private lateinit var mProgressBar: ProgressBar
    private lateinit var textView: TextView
    private lateinit var btnStop: ImageButton
    private lateinit var btnClose: Button
    private lateinit var txtCaption: TextView
    private lateinit var spinner: NiceSpinner
    private lateinit var thumbNailView: ImageView
    private lateinit var imgRequest: ImageRequest
    private lateinit var mp: MediaPlayer
    /**
     * The caption finalUI shows when polling ends. StartDownload presets it to the finished text,
     * so a success shows that unless a space, size or reset check has replaced it with an error.
     */
    private var strError: String? = null
    private var crashlytics: FirebaseCrashlytics? = null
    private var mBillingClient: BillingClient? = null
    private lateinit var pref: SecureSharedPreferences
    private lateinit var prefEditor: SecureSharedPreferences.Editor
    /**
     * Tells a selection the user made apart from the ones setAdapter and setSelection fire.
     * onTouch sets it and onItemSelected clears it.
     */
    private var userTouchedSpinner = false
    /**
     * Empty while the SD card copy is fine. The copy thread writes an error message here and the
     * watcher thread reads it to stop and show it.
     */
    private var sdError = ""
    /**
     * True means the next poll that sees a known total size runs the free-space check once. A new
     * storage choice in onItemSelected sets it again.
     */
    private var checkSpace = false
    /**
     * Chooses the GeoJSON path at completion, where the file goes to the features folder under a
     * changed name and is not stored as the current mbtiles map.
     */
    private var geojson = false

    /**
     * Kept so onDestroy and cancelOrClose can interrupt the poll's sleep, which ends its loop.
     */
    private var thrProgress: Thread? = null

    /**
     * Builds the screen and the storage spinner, then either starts a new download from the intent
     * or, when a download id is already tracked, only resumes showing its progress.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.v("onCreate() " + downloadId)
        setContentView(R.layout.activity_downloadmap)

        Timber.v("MainActivity started=" + MainActivity.started)

        // SharedPreferences section
        pref = SecureSharedPreferences(applicationContext, "SECURE_PREFS_KEY_PLACEHOLDER")
        prefEditor = pref.edit()
        prefEditor.setAutoCommit(false) // Commit when calling apply(), not commit()

        // Turns the space check on for the first poll of this instance.
        checkSpace = true

        // Short sound played when a map is saved. It is released in onDestroy.
        mp = MediaPlayer.create(applicationContext, R.raw.ping)
        volumeControlStream = AudioManager.STREAM_MUSIC

        // The temporary path must point to the same folder type, DIRECTORY_DOWNLOADS, that
        // StartDownload gives the DownloadManager.
        val filesDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        tempPath = filesDir!!.toString()

        mProgressBar = findViewById(R.id.prg_download)
        textView = findViewById(R.id.txt_progress)
        btnStop = findViewById(R.id.img_stop)
        btnClose = findViewById(R.id.btn_close)
        txtCaption = findViewById(R.id.txt_be_patient)
        thumbNailView = findViewById(R.id.img_downloadmap)
        val txtMapName = findViewById<TextView>(R.id.txt_mapname)

        spinner = findViewById(R.id.spn_storage)
        spinner.onItemSelectedListener = this
        spinner.setOnTouchListener(this)

        val ctx = applicationContext
        // The folder list is refreshed before use. Index 0 is labelled as phone storage and any
        // later entry as SD card.
        MyUtils.refreshMapFoldersList(ctx)

        // A companion field, so the phone folder is captured once and stays the same while the
        // process lives.
        if (mapsPathPhone == null) {
            mapsPathPhone = MyUtils.getMapFoldersList(ctx)!![0].toString()
        }

        // Restores the last chosen folder from preferences and falls back to the first folder when
        // nothing was saved.
        if (mapsPath == null) {
            val sMapPath = getString(R.string.saved_mapspath)
            mapsPath = pref.getString(sMapPath, MyUtils.getMapFoldersList(ctx)!![0].toString())
        }

        // A saved path that is not in the current folder list falls back to index 0, so the
        // spinner selection and mapsPath always agree.
        var nPathIndex = MyUtils.getMapsPathIndex(ctx, mapsPath!!)
        if (nPathIndex < 0) {
            mapsPath = MyUtils.getMapFoldersList(ctx)!![0].toString()
            nPathIndex = 0
        }

        // One label per folder. For example, two folders give [dl_normal, dl_sdcard].
        val values = arrayOfNulls<String>(MyUtils.getMapFoldersList(ctx)!!.size)
        var i = 0
        for (f in MyUtils.getMapFoldersList(ctx)!!) {
            if (i == 0) {
                values[i] = getString(R.string.dl_normal)
            } else {
                values[i] = getString(R.string.dl_sdcard)
            }
            i++
        }

        // With a single folder, the first open in the process shows the no-SD-card hint instead of
        // the normal label. giveHint is a companion field, so later opens show the normal label.
        if (MyUtils.getMapFoldersList(ctx)!!.size == 1) {
            if (giveHint) {
                giveHint = false
                values[0] = getString(R.string.dl_nosdcard)
            }
        }

        val adapter: ArrayAdapter<*> = ArrayAdapter<Any>(ctx, android.R.layout.simple_spinner_dropdown_item, values)
        spinner.setAdapter(adapter)
        // Selecting the index here fires onItemSelected without a user touch, which takes its
        // "Save to <type>" branch.
        spinner.setSelection(nPathIndex)

        downloadMgr = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // -1 means no download is tracked. Any other id, from a recreated activity or from
        // setDownloadIdMapUrlThumbnail, skips starting a download and goes straight to the
        // progress display below.
        if (downloadId == -1L) {
            val intent = getIntent()
            val action = intent.action
            val scheme = intent.scheme
            // Only http and https intents lead to a download. Other schemes just show the current
            // state.
            if (scheme != null && (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0)) {
                val uri = intent.data
                val baseName = MyUtils.getBaseFileName(uri!!.toString())
                // The base name becomes part of the destination path at completion, so a name with
                // separators, an empty name or a dot entry ends the activity without downloading.
                if (!isPlainFileName(baseName)) {
                    Timber.e("Invalid map file name in $uri")
                    finish()
                    return
                }
                mapName = baseName
                url = intent.dataString
                // The thumbnail comes from an extra, or it is derived for .sqlitedb URLs. For
                // example, …/a.sqlitedb gives …/a-t.png.
                thumbNail = getIntent().getStringExtra("thumbnail")
                if (thumbNail == null) {
                    if (url!!.contains(".sqlitedb")) {
                        thumbNail = url!!.replace(".sqlitedb", "-t.png")
                    }
                }

                Timber.v("Intent: " + action + " : " + url + " : " + intent.type + " : " + android.R.attr.name)
                // For a layer, the matching template is fetched on its own thread because network
                // reads are not allowed on the main thread. For example, x.geojson fetches
                // x.mustache and saves it as x_.mustache in the features folder.
                if (mapName!!.endsWith(".geojson")) {
                    geojson = true
                    Thread {
                        // A layer whose template cannot be fetched is still downloaded, and shown
                        // with the default template.
                        val mustache = try {
                            URL(url!!.replace(".geojson", ".mustache")).readBytes()
                        } catch (e: IOException) {
                            return@Thread
                        }
                        val contents =
                            String(
                                mustache,
                                charset = Charsets.UTF_8
                            )
                        val folder = MyUtils.getAppFolder(
                            getString(R.string.features_folder),
                            applicationContext
                        )
                        // mapName can be reset to null by cancelOrClose before the fetch finishes.
                        // In that case the template is not written.
                        if (mapName != null) {
                            File("$folder/${mapName!!.replace(".geojson", "_.mustache")}").writeText(contents, charset = Charsets.UTF_8)
                        }
                    }.start()
                }
                else
                    geojson = false

                // A start from the downloads list always enqueues. Otherwise, URLs containing one
                // particular host are not enqueued here.
                if (!getIntent().getBooleanExtra(FROM_DOWNLOADS_LIST, false)) {
                    if (url!!.contains("mapmaker.example") == false) {
                        StartDownload(url!!)
                    }
                }
                else {
                    StartDownload(url!!)
                }

                // Outside test phones, a map whose name matches a subscription entry has that
                // entry's first sku checked. For example, "Some Map" matches Some_Map.mbtiles.
                if (MainActivity.testPhone == false) {
                    val mappings = SubscrSimpleActivity.mappings
                    for ((map, skus) in mappings) {
                        val name = map.replace(" ", "_") + ".mbtiles"
                        if (mapName == name) {
                            checkLicensing(skus[0])
                            break
                        }
                    }
                }
            }
        }

        // Checks download state if we minimized the screen
        if (toSdCard) {
            // toSdCard survives recreation, so reopening during an SD card copy shows the copy
            // caption instead of starting a new poll.
            initialUI(btnStop, btnClose, txtCaption, getString(R.string.copy_to_sdcard), false)
        }
        else
            updateProgress()

        // Fetched asynchronously. Without a thumbnail URL the image view is left as it is.
        if (thumbNail != null)
            showThumbnail(thumbNail)

        // The name is shortened to 30 characters for display through createDisplayString.
        txtMapName.text = MyUtils.createDisplayString(mapName, 30)
        Timber.v("oncreate()")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            results: IntArray) {
        when(requestCode) {
            ENABLE_EXTERNAL_STORAGE -> if (results.size == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted and now can proceed
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    /**
     * Accepts only a single path segment. For example, a.mbtiles passes, while ../a, x/y and x\y
     * fail. The comparison with File(name).name also rejects anything File would split into parent
     * and name.
     */
    private fun isPlainFileName(name: String?): Boolean {
        return name != null && name.isNotEmpty() && name != "." && name != ".." &&
                !name.contains('/') && !name.contains('\\') && name == File(name).name
    }

    private fun downloadIsRunning(): Boolean {
        if (downloadId != -1L) {
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)
            val cur = downloadMgr!!.query(query)
            return if (cur.moveToFirst()) {
                cur.close()
                true
            } else
                false
        }
        return false
    }

    override fun onStart() {
        Timber.v("onStart()")
        super.onStart()
    }

    /**
     * Saves the download id, map name, URL and thumbnail so they can be restored. apply() is
     * needed because auto-commit is off.
     */
    override fun onStop() {
        Timber.v("onStop()")
        prefEditor.putLong(getString(R.string.saved_downloadid), downloadId)
        prefEditor.putString(getString(R.string.saved_downloadmap), mapName)
        prefEditor.putString(getString(R.string.saved_downloadurl), url)
        prefEditor.putString(getString(R.string.saved_thumbnail), thumbNail)
        prefEditor.apply()

        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        Timber.v("onResume()")
    }

    /**
     * Ends the billing connection and ignores any error from it. It also saves the chosen folder,
     * stops the poll thread, releases the sound and cancels pending Volley requests.
     */
    override fun onDestroy() {
        if (isFinishing) {
            Timber.v("onDestroy() - finishing")
        }
        else {
            Timber.v("onDestroy()")
        }

        try {
            if (mBillingClient != null)
                this.mBillingClient!!.endConnection()
        }
        catch (e: Exception) {
        }
        finally {
            mBillingClient = null
        }

        prefEditor.putString(getString(R.string.saved_mapspath), mapsPath)
        prefEditor.apply()

        if (thrProgress != null) {
            // The interrupt wakes the poll from its sleep, and the InterruptedException handler
            // returns from the thread.
            thrProgress!!.interrupt()
            thrProgress = null
        }
        mp.release()

        // Cancels a thumbnail request that may still be pending, so its listener does not run
        // after this screen is gone.
        VolleyRequestQueue.getInstance(applicationContext).cancelAllRequests()
        VolleyRequestQueue.getInstance(applicationContext).restart()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        Timber.v("onPause()")
    }

    /**
     * Back does nothing, so this screen is left only through cancelOrClose.
     */
    override fun onBackPressed() {   // Disable back button
    }

    /**
     * Enqueues the URL to the fixed temporary file and records the returned id in the companion
     * field that the polling thread filters on.
     */
    fun StartDownload(url: String) {
        Timber.v("url = $url")
        val uri = Uri.parse(url)
        val dmRequest: DownloadManager.Request = DownloadManager.Request(uri)
        dmRequest.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, tempFile)
        val tempFileName = tempPath + "/" + tempFile
        Timber.v("Downloading to $tempFileName")
        val file = File(tempFileName)
        // The poll thread later reads the file at tempPath/tempFile, so an older copy is removed
        // first. A failed delete is only logged.
        if (file.exists()) {
            Timber.v("Deleting $tempFileName")
            if (!file.delete()) {
                Timber.e("Delete of $tempFileName failed")
            }
        }
        // Makes success the default caption for the later finalUI.
        strError = getString(R.string.dl_finished)
        downloadId = downloadMgr!!.enqueue(dmRequest)
    }

    /**
     * Handles the close and stop button by passing straight to cancelOrClose.
     */
    fun onDownloadFinished(view: View) {
        cancelOrClose()
    }

    /**
     * Removes the tracked download from the DownloadManager. On success it marks the file lists as
     * changed, stores the map as the current mbtiles unless it is a layer, and opens MainActivity
     * if it is not running. It then resets all shared state to "no download", which makes the poll
     * thread exit, and finishes.
     */
    fun cancelOrClose() {
        if (downloadId != -1L)
            if (downloadMgr != null)
                downloadMgr!!.remove(downloadId)

        if (successful) {
            MainActivity.filesChanged = true
            if (!geojson) {
                prefEditor.putString(getString(R.string.saved_mbtiles), mapName)
                prefEditor.apply()
            }

            if (crashlytics == null)
                crashlytics = FirebaseCrashlytics.getInstance()

            // MainActivity.started is false when this screen was opened directly from a link, so
            // the main screen is started to show the new map.
            if (!MainActivity.started) {
                // Activity was directly called from browser
                val toMain = Intent(this, MainActivity::class.java)
                startActivity(toMain)
            }
        }

        // Resetting both the companion fields and the saved id means the next onCreate starts from
        // scratch instead of resuming this download.
        downloadId = -1
        successful = false
        mapName = null
        toSdCard = false
        prefEditor.putLong(getString(R.string.saved_downloadid), -1L)
        prefEditor.apply()
        
        if (thrProgress != null)
            thrProgress!!.interrupt()
        downloadMgr = null
        Thread { finish() }.start()
    }

    /**
     * Starts the polling thread, which reads bytes, total size and status for downloadId every 500
     * ms. It runs the one-off space checks, finishes the file on success, and updates the bar
     * until polling stops. progress holds the previous percentage so the reset check can compare
     * against it.
     */
    private fun updateProgress() {
        var progress = 0
        val thr = Thread {
            var updateProgress = true
            while (updateProgress) {
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    Timber.v("updateProgress() thread interrupted.")
                    return@Thread
                }
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                // The manager is cleared when the screen closes; the poll then ends.
                val cursor = (downloadMgr ?: return@Thread).query(query)
                if (cursor != null && cursor.moveToFirst()) {
                    // A freshly queued download can report -1 as its total size, which is why the
                    // space check waits for totalSize >= 0.
                    val downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                    // Initial check for disk space, once the size is known (-1 before that)
                    if (checkSpace && totalSize >= 0) {
                        checkSpace = false               // Only once!
                        val availableMB = MyUtils.MBAvailable(tempPath!!)
                        // This is the room still needed in the temporary folder plus 2%. For
                        // example, with 100 MiB total and 20 MiB done, 80 MiB × 1.02 = 81.6 MiB,
                        // and the integer division gives 81.
                        val neededMB =
                            ((totalSize - downloaded).toDouble() * 1.02).toLong() / 1024 / 1024

                        val selectedStorage =
                            MyUtils.getStorageType(applicationContext, mapsPath!!)

                        val ctx = applicationContext
                        if (availableMB < neededMB) {
                            // The message depends on the chosen storage: phone storage reports
                            // insufficient space, and SD card storage reports that the temporary
                            // area is too small.
                            if (selectedStorage == ctx.getString(R.string.store_phone)) {
                                strError =
                                    java.lang.String.format(getString(R.string.insufficient_space),
                                        availableMB, neededMB)
                            } else strError =
                                java.lang.String.format(getString(R.string.insufficient_temp),
                                    availableMB, neededMB)

                            Timber.v(strError)
                            updateProgress = false
                            finalUI(btnStop, btnClose, txtCaption, strError)
                            cursor.close()
                            return@Thread
                        }
                        // Check for disk space on sd card if this was selected
                        if (selectedStorage == ctx.getString(R.string.store_sdcard)) {
                            val sdAvailableMB = MyUtils.MBAvailable(mapsPath!!)
                            val sdNeededMB = (totalSize.toDouble() * 1.02).toLong() / 1024 / 1024
                            if (sdAvailableMB < sdNeededMB) {
                                strError =
                                    java.lang.String.format(getString(R.string.insufficient_sdcard),
                                        sdAvailableMB, sdNeededMB)
                                Timber.v(strError)
                                // Select phone instead of pressing close
                                mapsPath = MyUtils.getMapFoldersList(ctx)!![0].toString()
                                initialUI(btnStop, btnClose, txtCaption, strError, false)
                            } else initialUI(btnStop,
                                btnClose,
                                txtCaption,
                                getString(R.string.cap_patient),
                                true)
                        } else initialUI(btnStop,
                            btnClose,
                            txtCaption,
                            getString(R.string.cap_patient),
                            true)
                    }

                    // Completion is handled only when the manager reports STATUS_SUCCESSFUL.
                    // Failed or paused states keep polling.
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        updateProgress = false
                        val tempFile = File("$tempPath/${this.tempFile}")
                        // A successful status with a byte count that differs from the total size
                        // ends with an error, and the file is not moved.
                        if (downloaded != totalSize) {
                            strError = "Error: Size of downloaded file ($downloaded bytes) is wrong"
                            Timber.v(strError)
                            finalUI(btnStop, btnClose, txtCaption, strError)
                        } else {
                            // A layer goes to the features folder with a "_" suffix. For example,
                            // x.geojson becomes x_.geojson, which matches the saved x_.mustache
                            // template.
                            if (geojson) {
                                mapsPath = MyUtils.getAppFolderName(getString(R.string.features_folder), applicationContext)
                                mapName = mapName!!.replace(".geojson", "_.geojson")
                            }
                            val destFile = File("$mapsPath/$mapName")
                            successful = true

                            // Each path is cut just before the package name to compare storage
                            // roots. For example, /storage/emulated/0/Android/data/<pkg>/files/…
                            // gives /storage/emulated/0/Android/data/.
                            val rootFolderSrc = tempFile.absolutePath.substring(0, tempFile.absolutePath.indexOf(application.packageName))
                            val rootFolderDest = destFile.absolutePath.substring(0, destFile.absolutePath.indexOf(application.packageName))

                            // Same storage root: just rename the temp file
                            if (rootFolderSrc == rootFolderDest) {
                                // Any older file with the same name is deleted before the rename.
                                // After a successful rename, a same-named map in the second folder
                                // is deleted, so only one copy remains.
                                if (tempFile.exists()) {
                                    destFile.delete()
                                    if (!tempFile.renameTo(destFile)) {
                                        strError =
                                            "Could not rename the temporary file at the end of the download."
                                        successful = false
                                    }
                                    else {
                                        val folders = MyUtils.getMapFoldersList(applicationContext)!!
                                        if (folders.size > 1) {
                                            val f = File(folders[1].toString() + "/" + mapName)
                                            f.delete()
                                        }
                                    }
                                }
                            } else {
                                // A different root means another volume, so the file is copied on
                                // a thread. bytesTotal is set before copyToSDCard returns, so
                                // testing it right after the call is valid.
                                toSdCard = true
                                copyToSDCard(tempFile.absolutePath, destFile.absolutePath, mapsPathPhone + "/" + mapName)
                                if (bytesTotal != 0L) {
                                    watchCopyToSDCard(destFile.absolutePath)
                                } else {
                                    strError = "Faulty phone/tablet - downloaded file has been truncated - please contact us at http://mapmaker.example for assistance."
                                    successful = false
                                }
                            }
                            // The ping plays here only for a rename. The SD card path plays it
                            // when watchCopyToSDCard ends.
                            if (!toSdCard) {
                                try {
                                    mp.start()
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }

                    // Treats a byte count of 0 after progress had reached at least 70% as a reset
                    // download and stops polling with an error.
                    if (downloaded == 0L
                        && !successful
                        && progress >= 70
                    ) {
                        strError =
                            "Faulty phone/tablet - download reset to zero - please contact us at http://mapmaker.example for assistance."
                        updateProgress = false
                    }

                    if (totalSize != 0L)
                        // Integer percentage. For example, 30 MB of 120 MB gives 25.
                        progress = (100 * downloaded / totalSize).toInt()
                    else
                        progress = 0

                    val strProgress = MyUtils.fileSizeString(downloaded) + " saved (out of " +
                            MyUtils.fileSizeString(totalSize) + ")"

                    if (updateProgress)
                        updateProgressBar(mProgressBar, textView, progress, strProgress)
                    else {
                        // While the SD card copy runs, the stop button stays visible with the copy
                        // caption, and the watcher thread later shows the final state.
                        if (toSdCard && successful) {
                            initialUI(btnStop, btnClose, txtCaption, getString(R.string.copy_to_sdcard), false) // await complete copy
                            updateProgressBar(mProgressBar, textView, progress, strProgress)
                        }
                        else {
                            finalUI(btnStop, btnClose, txtCaption, strError)
                            updateProgressBar(mProgressBar, textView, progress, strProgress)
                        }
                    }
                } else {
                    // No row for the id means the download was removed or never enqueued, so
                    // polling ends with the current strError.
                    updateProgress = false

                    // No download in progress
                    finalUI(btnStop, btnClose, txtCaption, strError)
                }
                
                cursor?.close()
            }
        }
        thrProgress = thr
        thr.start()
    }

    /**
     * Length of the temporary file, read before the copy starts. 0 marks an empty file that is not
     * copied, and it is also the watcher's target size.
     */
    private var bytesTotal : Long = 0

    /**
     * Polls the destination's length every 500 ms and shows it as progress until it equals
     * bytesTotal or sdError is set. It then shows the error or the finished caption and plays the
     * ping. For example, 50 MB of 200 MB shows 25%.
     */
    private fun watchCopyToSDCard(dest: String) {
        val thr = Thread {
            do {
                var copied : Long = 0
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    Timber.v("cpyThread interrupted.")
                    break
                }

                val target = File(dest)
                copied = target.length()
                var progress = (100 * copied / bytesTotal).toInt()
                val progressString = MyUtils.fileSizeString(copied) + " saved (out of " +
                        MyUtils.fileSizeString(bytesTotal) + ")"
                updateProgressBar(mProgressBar, textView, progress, progressString)
            }
            while (copied != bytesTotal && sdError == "")

            if (sdError != "")
                finalUI(btnStop, btnClose, txtCaption, sdError)
            else
                finalUI(btnStop, btnClose, txtCaption, getString(R.string.dl_finished))

            if (mp != null) {
                try {
                    mp.start()
                } catch (e: Exception) {
                }
            }
        }
        thr.start()
    }

    /**
     * Copies on a thread: it deletes any existing target, copies, and then deletes the same-named
     * map in the phone folder and the temporary file. Any exception sets sdError, which the
     * watcher shows.
     */
    private fun copyToSDCard(src: String, dest: String, phoneMap: String) {
        sdError = ""
        val source = File(src)
        bytesTotal = source.length()
        val target = File(dest)
        val deleteTgt = File(phoneMap)
        val cpyThread = Thread {
            if (bytesTotal != 0L) {
                try {
                    target.delete()
                    MyUtils.copy(source, target)
                    deleteTgt.delete()
                    source.delete()
                } catch (e: Exception) {
                    // Should not happen as we made sure there is enough free
                    // space on SD-card
                    sdError= java.lang.String.format(getString(R.string.err_sdcard),
                        mapName)
                }
            }
        }
        cpyThread.start()
    }

    /**
     * Shows the stop button, hides close and sets the caption on the UI thread. The spinner is
     * disabled when fDisable is false and left as it is when fDisable is true.
     */
    private fun initialUI(btnStop: ImageButton, btnClose: Button, txtCaption: TextView, txtmsg: String?, fDisable: Boolean) {
        runOnUiThread {
            btnStop.visibility = View.VISIBLE
            btnClose.visibility = View.INVISIBLE
            txtCaption.text = txtmsg
            if (fDisable == false)
                spinner.isEnabled = false
        }
    }

    /**
     * Posts the percentage and text to the UI thread, since every caller is a worker thread.
     */
    private fun updateProgressBar(mProgressBar: ProgressBar, textView: TextView, dlProgress: Int, strProgress: String) {
        runOnUiThread {
            mProgressBar.progress = dlProgress
            textView.text = strProgress
        }
    }

    /**
     * Disables the spinner, swaps stop for close and sets the caption. The caption turns red
     * whenever successful is false at the moment this runs.
     */
    private fun finalUI(btnStop: ImageButton, btnClose: Button, txtCaption: TextView, caption: String?) {
        runOnUiThread {
            spinner.isEnabled = false
            btnStop.visibility = View.INVISIBLE
            btnClose.visibility = View.VISIBLE
            btnClose.text = "Close"
            txtCaption.text = caption
            if (successful == false) {
                txtCaption.setTextColor(
                    ContextCompat.getColor(this.applicationContext,
                        R.color.Tomato))
            }
        }
    }

    /**
     * Queues a 64×64 RGB_565 image request on the shared Volley queue. A failure is only logged
     * and leaves the image view as it is.
     */
    private fun showThumbnail(thumbnailUrl : String?) {
        if (thumbnailUrl != null) {
            imgRequest = ImageRequest(thumbnailUrl,
                MyVolleyResponseListener<Any>(),
                64,
                64,
                null,
                Bitmap.Config.RGB_565,
                Response.ErrorListener { e -> Timber.v("$thumbnailUrl not retrieved.") })

            // Access the RequestQueue through your singleton class.
            VolleyRequestQueue.getInstance(this.applicationContext).addToRequestQueue(imgRequest)
        }
    }

    /**
     * Volley delivers responses on the main thread, so the bitmap can be set directly.
     */
    private inner class MyVolleyResponseListener<T> : Response.Listener<Bitmap> {
        override fun onResponse(bitmap: Bitmap) {
            thumbNailView.setImageBitmap(bitmap)
        }
    }

    /**
     * Returns false so the spinner still handles the touch normally. The flag only marks the next
     * selection as the user's own.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        userTouchedSpinner = true
        return false
    }

    /**
     * User selections change mapsPath and re-arm the space check. Writing to a second folder first
     * needs the storage permission, and without it the phone label stays and mapsPath is
     * unchanged. Selections not made by touch just show "Save to <type>" for the current path.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        if (view != null) {   // onItemSelected is called during init and at instantiation of screen, but without an associated view
            val itemView = view as TextView
            itemView.setTextColor(Color.DKGRAY)
            if (userTouchedSpinner) {
                userTouchedSpinner = false
                if (parent.count > 1) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            ENABLE_EXTERNAL_STORAGE)
                        itemView.text = getString(R.string.dl_normal)
                        return
                    }
                }

                mapsPath = MyUtils.getMapFoldersList(applicationContext)!![pos].toString()
                checkSpace = true
                if (parent.count > 1) {
                    itemView.text = parent.getItemAtPosition(pos).toString()
                    if (pos == 0) {
                        Toast.makeText(applicationContext, "Map will be saved to your phone/tablet, when the download is finished.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(applicationContext, "Map will be saved to your SD card, when the download is finished.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    itemView.text = getString(R.string.dl_normal)
                }
            } else {
                val selectedStorage = MyUtils.getStorageType(applicationContext, mapsPath!!)!!
                itemView.text = "Save to $selectedStorage"
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}

    /**
     * Connects to Play Billing and, once it is ready, looks for sku among the cached
     * subscriptions. A match lets the download continue. Otherwise the download is cancelled and
     * the subscription screen opens with the sku. If the setup result is not OK, it only logs, and
     * the download goes on.
     */
    protected fun checkLicensing(sku: String) {
        mBillingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                Timber.v("onBillingSetupFinished()")
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    // This list contains Purchase objects, check the original JSON data structure
                    val purchasesResult: Purchase.PurchasesResult? = mBillingClient?.queryPurchases(BillingClient.SkuType.SUBS)

                    // Verify the response
                    if (purchasesResult != null) {
                        val purchasesList: MutableList<Purchase>? = purchasesResult.purchasesList
                        if (purchasesList != null && purchasesList.size > 0) {
                            for (purchase in purchasesList) {
                                Timber.v(purchase.originalJson)
                                if (purchase.sku == sku) {
                                    // Launched from intent filter - subscription is OK
                                    return
                                }
                            }
                        }
                        else
                            Timber.v("No subscriptions purchased")
                    }

                    // If we arrive here we did not find the current subscription in
                    // what has been purchased meaning, we cancel the download
                    cancelOrClose()
                    val myIntent = Intent(applicationContext, SubscrSimpleActivity::class.java)
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    myIntent.putExtra("sku", sku)
                    applicationContext.startActivity(myIntent)
                } else {
                    Timber.v("Problem connecting to billing LOCAL CACHE: " + result.debugMessage)
                }
            }

            override fun onBillingServiceDisconnected() {
                Timber.v("onBillingServiceDisconnected()")
            }
        })
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
    }

    /**
     * Holds the download state at class level so it outlives activity instances. That lets
     * onCreate resume a running download instead of starting a new one.
     */
    companion object {
        // Tracking system download id
        var downloadId: Long = -1
            /**
             * Only this class changes the id, either through StartDownload, cancelOrClose or
             * setDownloadIdMapUrlThumbnail.
             */
            private set

        // Current map being downloaded
        private var mapName: String? = null
        private var url: String? = null
        private var thumbNail: String? = null
        /**
         * Set when the file has reached its destination or its copy has started. cancelOrClose
         * reads it to decide the follow-up steps, and finalUI reads it for the caption colour.
         */
        private var successful = false
        /**
         * True once the copy to another volume has begun. It keeps the copy caption on reopening
         * until cancelOrClose resets it.
         */
        private var toSdCard = false
        private var mapsPath: String? = null
        private val TAG = "DownloadMapActivity"
        private var mapsPathPhone: String? = null
        /**
         * Lets the no-SD-card hint appear only once per process.
         */
        private var giveHint = true

        /**
         * Request code passed with the storage permission request and matched in
         * onRequestPermissionsResult.
         */
        private val ENABLE_EXTERNAL_STORAGE = 1
        /**
         * Intent extra key. When the extra is true, the download is always enqueued.
         */
        val FROM_DOWNLOADS_LIST = "fromDownloadsList"

        // Sets the state of an already enqueued download.
        fun setDownloadIdMapUrlThumbnail(newDownloadId: Long, map: String, _url: String, thumb: String?) {
            // A non -1 id makes the next onCreate skip enqueuing and poll this download instead.
            downloadId = newDownloadId
            mapName = map
            url = _url
            thumbNail = thumb
        }
    }
}
