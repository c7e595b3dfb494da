/*
 * Checks the downloads list and the download screen end to end. Rows come from a catalogue loaded
 * in the background, so openList waits for the adapter. Clicking a row yields the intent it
 * started. DownloadMapActivity is then built from that intent, and deliver plays the system
 * download manager by writing the fetched bytes to the request's destination and marking it
 * successful. The tests assert the screen's caption, the files left in the app's folders, and the
 * flags and preferences that MainActivity reads on resume.
 */
package solutions.trilobite.geologymapslibrary

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.billingclient.api.BillingClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.net.URL

import solutions.trilobite.geologymapslibrary.AppTestSupport.context
import solutions.trilobite.geologymapslibrary.AppTestSupport.dialogText
import solutions.trilobite.geologymapslibrary.AppTestSupport.install
import solutions.trilobite.geologymapslibrary.AppTestSupport.map
import solutions.trilobite.geologymapslibrary.AppTestSupport.prefs
import solutions.trilobite.geologymapslibrary.AppTestSupport.startMain
import solutions.trilobite.geologymapslibrary.AppTestSupport.startedActivities
import solutions.trilobite.geologymapslibrary.AppTestSupport.view
import solutions.trilobite.geologymapslibrary.AppTestSupport.waitFor

// The downloads list, and downloading a map or GeoJSON layer.
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalStdlibApi::class)
class DownloadsTest {
    /**
     * The base that the catalogue's URLs are asserted against and that deliver fetches from.
     */
    private val server = "http://127.0.0.1:8765/"

    @Before
    fun setUp() {
        AppTestSupport.reset()
        // Clears the download id, URL and thumbnail kept from a previous test; -1 is the value the
        // tests later expect once no download is pending.
        DownloadMapActivity.setDownloadIdMapUrlThumbnail(-1L, "", "", null)
        // Leaves the app marked as not running, which the opened-link test relies on to see
        // MainActivity started after the download.
        MainActivity.started = false
    }

    private fun openList(intent: Intent = Intent(context, DownloadsListActivity::class.java)): DownloadsListActivity {
        val list = Robolectric.buildActivity(DownloadsListActivity::class.java, intent).setup().get()
        // The catalogue loads in the background, and the adapter is only set once it has arrived.
        waitFor("catalogue") { list.view<ListView>(R.id.downloadsList).adapter != null }
        return list
    }

    private fun rowViews(list: DownloadsListActivity): List<View> {
        val lv = list.view<ListView>(R.id.downloadsList)
        // Builds each row afresh with no view to reuse, so the texts always reflect the adapter's
        // current state.
        return (0 until lv.adapter.count).map { lv.adapter.getView(it, null, lv) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    // "title: option" of each row; headings have no option
    private fun rows(list: DownloadsListActivity) = rowViews(list).map { "${it.text(R.id.textView1)}: ${it.text(R.id.textOption)?.trim()}" }

    private fun click(list: DownloadsListActivity, title: String): Intent? {
        val lv = list.view<ListView>(R.id.downloadsList)
        val position = rowViews(list).indexOfFirst { it.text(R.id.textView1) == title }
        lv.performItemClick(lv.adapter.getView(position, null, lv), position, position.toLong())
        // Returns null when the row started nothing, as happens for a heading or a local file.
        return startedActivities(list).lastOrNull()
    }

    private fun startDownload(intent: Intent) = downloadScreen(intent).get()

    private fun downloadScreen(intent: Intent) =
        Robolectric.buildActivity(DownloadMapActivity::class.java, intent).setup().visible().also { AppTestSupport.idle() }

    private fun shadowRequest(activity: DownloadMapActivity) =
        shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(DownloadMapActivity.downloadId))

    // Plays the device's download manager: the file is fetched into the activity's temp file.
    private fun deliver(activity: DownloadMapActivity, cutBytes: Int = 0) {
        val request = shadowRequest(activity)
        // Fetches the real bytes, then writes all but cutBytes of them. totalSize still reports
        // the full length, so a cut delivery looks like a short file. For example, a 24576-byte
        // map with cutBytes 100 leaves 24476 bytes on disk.
        val data = URL(request.uri.toString()).readBytes()
        File(request.destination.path!!).writeBytes(data.copyOf(data.size - cutBytes))
        request.totalSize = data.size.toLong()
        request.bytesSoFar = data.size.toLong() - cutBytes
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    private fun caption(activity: DownloadMapActivity) = activity.view<TextView>(R.id.txt_be_patient).text.toString()

    private fun awaitCaption(activity: DownloadMapActivity, text: String) =
        waitFor(text) { caption(activity).startsWith(text) && activity.view<Button>(R.id.btn_close).visibility == View.VISIBLE }

    private fun close(activity: DownloadMapActivity) {
        activity.view<Button>(R.id.btn_close).performClick()
        waitFor("closed") { activity.isFinishing }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
    }

    /**
     * These helpers pass the folder names directly, whereas install looks them up through string
     * resources.
     */
    private fun mapsFolder() = MyUtils.getAppFolder("maps", context)!!
    private fun featuresFolder() = MyUtils.getAppFolder("features", context)!!

    @Test
    fun downloadsListShowsTheCatalogueAndLocalFilesAndDeletingTheOpenMapDropsIt() {
        install("maps/NSW_Sydney_geology.mbtiles")
        install("maps/SYD_resources.mbtiles")
        install("features/sydney_outcrops.geojson", "features_folder")
        // Puts a file under the name a downloaded catalogue layer gets (see the opened-link test);
        // with it present, the catalogue row for Sydney outcrops reads UPDATE.
        File(featuresFolder(), "sydney_outcrops_.geojson").writeText("{}")
        val controller = startMain()
        val main = controller.get()
        main.view<Spinner>(R.id.layers_spinner).setSelection(1)
        waitFor("base map") { map(main).tileOverlays.isNotEmpty() }
        main.view<Spinner>(R.id.geojson_spinner).setSelection(1)  // the local sydney_outcrops.geojson
        waitFor("layer") { ShadowToast.getTextOfLatestToast() == "Plotted 5 features" }

        main.view<View>(R.id.downloadButton).performClick()
        val list = openList(startedActivities(main).last())
        assertEquals(listOf("Stand-in maps: null", "NSW Sydney geology: Installed", "Sydney outcrops: UPDATE", "More maps: LIST",
            "About the maps: GO", "Miscell. downloaded maps: null", "SYD resources: ", "sydney outcrops: "), rows(list))
        // Row 6 is the local SYD resources map; its 24 KB matches the 24576-byte file that the
        // short-file test derives.
        assertTrue(rowViews(list)[6].text(R.id.textView2)!!.startsWith("24 KB - MAP "))

        // Row 1's button removes the installed catalogue map, which is also the base map open on
        // the map screen.
        rowViews(list)[1].findViewById<View>(R.id.imageButton).performClick()
        assertEquals("Remove 'NSW_Sydney_geology.mbtiles' from your SD card?", dialogText())
        confirm()
        assertFalse(File(mapsFolder(), "NSW_Sydney_geology.mbtiles").exists())
        assertEquals("NSW_Sydney_geology.mbtiles removed", ShadowToast.getTextOfLatestToast())
        assertEquals("NSW Sydney geology: INSTALL", rows(list)[1])
        // Both flags are set because the removed file was the open base map.
        assertTrue(MainActivity.filesChanged && MainActivity.layerDeleted)

        // a local file leaves the list; a layer's template goes with it; the open layer is dropped
        File(featuresFolder(), "sydney_outcrops.mustache").writeText("{}")
        // Row 7 is the local sydney_outcrops.geojson, which is the plotted layer.
        rowViews(list)[7].findViewById<View>(R.id.imageButton).performClick()
        confirm()
        assertFalse(File(featuresFolder(), "sydney_outcrops.mustache").exists())
        // The list goes from eight rows to seven, so the local file's row is gone rather than
        // changed.
        assertEquals(7, rows(list).size)

        // MainActivity acts on filesChanged and layerDeleted on resume: it drops the removed tile
        // overlay and the plotted features, rebuilds the layers list, and then clears
        // layerDeleted.
        controller.pause().resume()
        assertTrue(map(main).tileOverlays.isEmpty())
        assertTrue(map(main).markers.isEmpty() && map(main).polygons.isEmpty())
        assertEquals(1, main.view<Spinner>(R.id.layers_spinner).adapter.count)
        assertFalse(MainActivity.layerDeleted)
    }

    @Test
    fun rowsOpenANestedListADownloadOrAWebPageAndAMissingListIsReported() {
        // Fills the subscription lists, which the nested list needs to tell a subscription map
        // apart (the blue title).
        SubscrSimpleActivity.populateSubscriptionLists()
        install("maps/NSW_Sydney_geology.mbtiles")
        install("maps/SYD_resources.mbtiles")
        val list = openList()
        assertNull(click(list, "Stand-in maps"))
        // Like a heading, a local file's row starts no activity.
        assertNull(click(list, "SYD resources"))  // a local file has nothing to download

        val layer = click(list, "Sydney outcrops")!!
        assertEquals(DownloadMapActivity::class.java.name, layer.component!!.className)
        assertEquals(server + "features/sydney_outcrops.geojson", layer.dataString)
        assertEquals(server + "thumbnails/sydney_outcrops.png", layer.getStringExtra("thumbnail"))
        assertTrue(layer.getBooleanExtra(DownloadMapActivity.FROM_DOWNLOADS_LIST, false))
        assertFalse(list.isFinishing)  // the list stays under a feature layer download

        val nested = click(list, "More maps")!!
        // A LIST row opens another DownloadsListActivity, giving it the nested catalogue's URL as
        // an extra.
        assertEquals(server + "more.json", nested.getStringExtra("url"))
        val more = openList(nested)
        // a nested list lists no local files
        assertEquals(listOf("More maps: null", "SYD resources: Installed", "WA perth topo: INSTALL"), rows(more))
        val blue = ContextCompat.getColor(context, R.color.Blue)
        assertEquals(blue, rowViews(more)[2].findViewById<TextView>(R.id.textView1).currentTextColor)  // a subscription map
        assertEquals(server + "maps/SYD_resources.mbtiles", click(more, "SYD resources")!!.dataString)
        // Choosing a map in a nested list finishes that list, whereas a feature layer chosen from
        // the top list leaves the list open.
        assertTrue(more.isFinishing)

        val page = click(list, "About the maps")!!
        // A GO row hands the page to whatever app views web links.
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(server + "about.html", page.dataString)

        Robolectric.buildActivity(DownloadsListActivity::class.java,
            Intent(context, DownloadsListActivity::class.java).putExtra("url", server + "missing.json")).setup()
        // A list URL that cannot be fetched ends in this toast rather than an empty list.
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "No list - maybe you are not connected to the internet?" }
    }

    @Test
    fun downloadingACatalogueMapInstallsItAndTheMapScreenOpensIt() {
        val controller = startMain()
        val main = controller.get()
        main.view<View>(R.id.downloadButton).performClick()
        val list = openList(startedActivities(main).last())
        val download = startDownload(click(list, "NSW Sydney geology")!!)
        assertEquals("NSW Sydney geology", download.view<TextView>(R.id.txt_mapname).text.toString())
        // While the download is pending, the caption shows the cap_patient string.
        waitFor("progress") { caption(download) == context.getString(R.string.cap_patient) }

        deliver(download)
        awaitCaption(download, "Download finished.")
        assertEquals(100, download.view<ProgressBar>(R.id.prg_download).progress)
        // The full file arrived (cutBytes 0), so its length is the complete 32768 bytes.
        assertEquals(32768L, File(mapsFolder(), "NSW_Sydney_geology.mbtiles").length())
        close(download)
        assertTrue(MainActivity.filesChanged)
        // The downloaded map becomes the saved base map, and the map screen opens it on resume.
        assertEquals("NSW_Sydney_geology.mbtiles", prefs().getString("saved_mbtiles", null))
        // Closing the screen resets the download id, so a later download starts clean.
        assertEquals(-1L, DownloadMapActivity.downloadId)

        controller.pause().resume()
        // On resume the spinner shows the map's display name, not its file name.
        assertEquals("NSW Sydney geology", main.view<Spinner>(R.id.layers_spinner).selectedItem)
        waitFor("new map") { map(main).tileOverlays.isNotEmpty() }
    }

    @Test
    fun anOpenedLinkDownloadsAndStartsTheAppAndALayerComesWithItsTemplate() {
        // a link opened with the app, and the app not running
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server + "maps/SYD_resources.mbtiles"))
        // started was cleared in setUp, so finishing this download has to bring up the map screen.
        val viewed = startDownload(link)
        deliver(viewed)
        awaitCaption(viewed, "Download finished.")
        close(viewed)
        assertTrue(File(mapsFolder(), "SYD_resources.mbtiles").exists())
        assertEquals(MainActivity::class.java.name, startedActivities(viewed).single().component!!.className)

        // a link without a plain file name is refused
        assertTrue(startDownload(Intent(Intent.ACTION_VIEW, Uri.parse(server + "maps/"))).isFinishing)
        assertEquals(-1L, DownloadMapActivity.downloadId)

        val layer = startDownload(click(openList(), "Sydney outcrops")!!)
        // The layer's template is fetched on its own before the GeoJSON is delivered. Both files
        // are saved under the same trailing-underscore name.
        waitFor("template") { File(featuresFolder(), "sydney_outcrops_.mustache").exists() }
        deliver(layer)
        awaitCaption(layer, "Download finished.")
        // 1170 bytes is the whole GeoJSON file, delivered without any cut.
        assertEquals(1170L, File(featuresFolder(), "sydney_outcrops_.geojson").length())
        close(layer)
        assertEquals("SYD_resources.mbtiles", prefs().getString("saved_mbtiles", null))  // a layer is no base map
        // Row 2 of a fresh list now reports the catalogue layer as installed.
        assertEquals("Sydney outcrops: Installed", rows(openList())[2])

        // a layer whose template cannot be fetched does not bring the app down
        val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        // Records uncaught exceptions from any thread for one second. The previous handler is
        // restored in finally, so later tests keep normal crash reporting.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val untemplated = startDownload(Intent(Intent.ACTION_VIEW, Uri.parse(server + "features/missing.geojson")))
            val end = System.currentTimeMillis() + 1000
            while (crashes.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(listOf<Throwable>(), crashes)
            close(untemplated)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun aSubscriptionMapIsDownloadedOnlyWhenPaidFor() {
        SubscrSimpleActivity.populateSubscriptionLists()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server + "maps/WA_perth_topo.mbtiles"))
        // Without a recorded purchase, the screen hands over to the subscription offer for the
        // map's SKU and enqueues nothing.
        val unpaid = startDownload(link)
        waitFor("offer") { unpaid.isFinishing }
        val offer = startedActivities(unpaid).single()
        assertEquals(SubscrSimpleActivity::class.java.name, offer.component!!.className)
        assertEquals(SubscrSimpleActivity.SKU_WA_TENEMENTS, offer.getStringExtra("sku"))
        assertEquals(-1L, DownloadMapActivity.downloadId)

        // With the purchase recorded, the same link keeps the screen open and starts the download.
        BillingClient.recordPurchaseForTest(SubscrSimpleActivity.SKU_WA_TENEMENTS)
        val paid = startDownload(link)
        AppTestSupport.idle()
        assertFalse(paid.isFinishing)
        deliver(paid)
        awaitCaption(paid, "Download finished.")
        assertTrue(File(mapsFolder(), "WA_perth_topo.mbtiles").exists())
        close(paid)
    }

    @Test
    fun tooLittleSpaceOrAShortFileIsReportedAndNothingIsInstalled() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server + "maps/SYD_resources.mbtiles"))
        val screen = downloadScreen(link)
        val storage = screen.get().view<NiceSpinner>(R.id.spn_storage)
        // Phone or tablet storage is the default choice.
        assertEquals("Save to phone/tablet", (storage.selectedView as TextView).text.toString())

        // 10 MB to come and no free space (the host's StatFs): the user comes back to the screen, which checks again
        shadowRequest(screen.get()).totalSize = 10L * 1024 * 1024
        // Recreating the screen runs the space check again with the 10 MB (10 × 1024 × 1024 bytes)
        // size now known.
        screen.recreate()
        awaitCaption(screen.get(), "Not enough space on your phone/tablet: 0 MB free, 10 MB needed.")
        close(screen.get())
        // A failed space check changes no files, so the map screen has nothing to reload.
        assertFalse(MainActivity.filesChanged)

        val short = startDownload(link)
        deliver(short, cutBytes = 100)
        // 24476 is the 24576 bytes reported as the total, minus the 100 bytes cut, so the size
        // check fails.
        awaitCaption(short, "Error: Size of downloaded file (24476 bytes) is wrong")
        close(short)
        // The short file is not moved into the maps folder.
        assertFalse(File(mapsFolder(), "SYD_resources.mbtiles").exists())
        assertFalse(MainActivity.filesChanged)
    }
}
