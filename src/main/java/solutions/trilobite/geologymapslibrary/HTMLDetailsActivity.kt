/*
 * Shows the detail HTML for a map feature in a WebView, with a list of photo rows built below it.
 * onCreate reads the intent extras, optionally strips label-only lines from the HTML, and passes
 * photoData to SQLitePhotos().getData; listPhotos then inflates one heading, one photo row and one
 * divider per entry into the photos layout, using llIndex to reach each newly added child. The
 * activity's result starts as RESULT_CANCELED, and only a photo's go-to button replaces it with
 * RESULT_OK carrying a location. Volley requests are cancelled in onDestroy, and PDF viewing waits
 * for the permission callback.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.android.volley.toolbox.ImageRequest

import org.json.JSONArray

import timber.log.Timber

class HTMLDetailsActivity : AppCompatActivity(),
    ActivityCompat.OnRequestPermissionsResultCallback {

    private var context: Context? = null

    private var html: String? = null
    private var title: String? = null
    private var subtitle: String? = null
    private var state: String? = null
    private var lithcode: String? = null
    /**
     * Set from the "trilobitemap" extra; only when true is removeAttribsWithNullValues applied
     * before the HTML is loaded.
     */
    private var trilobiteMap = false
    private var btnMarkLocn: Button? = null
    private lateinit var geoHistory: GeologicalHistory
    private lateinit var timeSpans: ArrayList<GeologicalHistory.TimeSpan>
    private var photos: JSONArray? = null
    /**
     * Index of the next child that will be added to the photos layout; listPhotos must add one to
     * it for each view it inflates, or getChildAt will fetch the wrong row.
     */
    private var llIndex = 0
    private var pdfName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("onCreate()")
        super.onCreate(savedInstanceState)
        context = applicationContext
        MainActivity.openedDetails = true
        // While this screen is in front, the hardware volume keys adjust the media stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        supportActionBar?.hide()
        // A default result is set up front so that leaving with Back returns RESULT_CANCELED; only
        // the go-to button in a photo row replaces it.
        setResult(RESULT_CANCELED, Intent())
        html = intent.getStringExtra("html")
        title = intent.getStringExtra("title")
        subtitle = intent.getStringExtra("subtitle")
        state = intent.getStringExtra("state")
        trilobiteMap = intent.getBooleanExtra("trilobitemap", false)
        lithcode = intent.getStringExtra("lithcode")
        setContentView(R.layout.activity_full_info_web)
        // The photo list is built only when a lithcode extra is present and getData returns true;
        // a lithcode without a "state" extra throws here because of state!!.
        if (lithcode != null && SQLitePhotos().getData(state!!, lithcode!!, photoData)) listPhotos()
        val webView = findViewById<WebView>(R.id.web_full_info)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView debugging stays disabled
            WebView.setWebContentsDebuggingEnabled(false)
        }
        // A missing "html" extra shows a short placeholder message instead of an empty page.
        if (html != null) {
            if (trilobiteMap) {
                removeAttribsWithNullValues()
            }
            // The HTML is stripped first when needed, so the WebView gets the already edited
            // string; a null base URL loads it as about:blank.
            webView.loadDataWithBaseURL(null, html!!, "text/html", "UTF-8", null)


        } else {
            webView.loadData("<h3>No details available.</h3>", "text/html", "UTF-8")
        }
    }

    override fun onDestroy() {
        Timber.v("onDestroy()")
        // Pending requests on the shared queue, such as thumbnails queued by getPhoto, are
        // cancelled before super.onDestroy.
        VolleyRequestQueue.getInstance(applicationContext).cancelAllRequests()
        VolleyRequestQueue.getInstance(applicationContext).restart()
        super.onDestroy()
    }

    // Several attributes in the html have no value (the line ends with the bold label),
    // so remove those attribs with null values thus:
    fun removeAttribsWithNullValues() {
        // The HTML is cut into segments at each "<br />"; a segment ending in a bold label has no
        // value after it.
        val attribs = html?.split("<br />")
        // With fewer than four segments the HTML is left as it is.
        if(attribs!=null && attribs.size>=4) {
            var keptHtml = ""
            // Example: "<b>Age:</b> Cambrian<br /><b>Notes:</b><br /><hr>" keeps the first
            // segment, drops "<b>Notes:</b>" and keeps "<hr>". Each kept segment gets "<br />"
            // added back, so the result always ends with one.
            for (i in attribs.indices) {
                // don't remove horizontal rules, <hr
                if ((!attribs[i].endsWith("</b>") && !attribs[i].endsWith("</b>\n")) || attribs[i].contains(
                        "<hr"
                    )
                ) keptHtml += attribs[i] + "<br />"
            }
            html = keptHtml
        }
    }

    // row layouts for photos and dividers are added dynamically
    fun listPhotos() {
            var photoLayout: LinearLayout
            // Each inflate below attaches to this layout, so rows appear in the order of
            // photoData.
            val photosLayout = findViewById<LinearLayout>(R.id.ll_attribs_photos)

            for (i in photoData.indices) {
                // Case-insensitive compare of the photo's state with this screen's state; when
                // they differ, the go-to button is hidden.
                val sameState = photoData[i].state.equals(state!!, ignoreCase = true)
                // The heading is added once, before the first photo; its text is singular when
                // there is exactly one photo.
                if (i==0) {
                    // Other photographic examples heading
                    layoutInflater.inflate(
                        R.layout.examples,
                        photosLayout,
                        attachToRoot
                    ) // add ll these elements
                    // Because inflate attaches to the root, the new view is fetched by position
                    // rather than from inflate's return value.
                    photoLayout = photosLayout.getChildAt(llIndex) as LinearLayout
                    val txt_example =
                        photoLayout.findViewById<TextView>(R.id.txt_example)
                    txt_example.typeface = MainActivity.fontUbuntuBold
                    if(photoData.size==1)
                        txt_example.text = "Other example"
                    else txt_example.text = "Other examples .."
                    llIndex++
                }
                // add one row's worth of elements
                layoutInflater.inflate(
                    R.layout.photo_item,
                    photosLayout,
                    attachToRoot
                ) // add ll these elements
                // Example with two photos: heading at 0, first row at 1, divider at 2, second row
                // at 3, divider at 4; llIndex ends at 5.
                photoLayout = photosLayout.getChildAt(llIndex) as LinearLayout

                if (photoData[i].title != null) {
                    val txt_photoTitle =
                        photoLayout.findViewById<TextView>(R.id.txt_photo_title)
                    txt_photoTitle.text = photoData[i].title
                    txt_photoTitle.typeface = MainActivity.fontUbuntuBold
                }
                val txt_photoCaption =
                    photoLayout.findViewById<TextView>(R.id.txt_photo_caption)
                txt_photoCaption.typeface = MainActivity.fontUbuntuMedium
                if (photoData[i].caption != null)
                    txt_photoCaption.text = photoData[i].caption
                else {
                    txt_photoCaption.height = 0
                    zeroMargins(txt_photoCaption)
                }
                val txt_photoLocation =
                    photoLayout.findViewById<TextView>(R.id.txt_photo_location)
                txt_photoLocation.typeface = MainActivity.fontUbuntuMedium

                if (photoData[i].location != null)
                    txt_photoLocation.text =
                        "Location: ${photoData[i].location}, ${photoData[i].state}"
                else {
                    txt_photoLocation.height = 0
                    zeroMargins(txt_photoLocation)
                }
                val txt_photoCredit =
                    photoLayout.findViewById<TextView>(R.id.txt_photo_credit)
                txt_photoCredit.typeface = MainActivity.fontUbuntuMedium

                if (photoData[i].credit != null) txt_photoCredit.text = "Photography: " + photoData[i].credit!!
                else {
                    txt_photoCredit.height = 0
                    zeroMargins(txt_photoCredit)
                }
                val txt_photoCopyright =
                    photoLayout.findViewById<TextView>(R.id.txt_photo_copyright)
                txt_photoCopyright.typeface = MainActivity.fontUbuntuMedium

                if (photoData[i].copyright != null) txt_photoCopyright.text =
                    "\u00A9 " + photoData[i].copyright!!
                else {
                    zeroMargins(txt_photoCopyright)
                    txt_photoCopyright.height = 0
                }
                val txt_photoUrl = photoLayout.findViewById<TextView>(R.id.txt_photo_url)
                txt_photoUrl.typeface = MainActivity.fontUbuntuMedium

                if (photoData[i].url != null) txt_photoUrl.text =  photoData[i].url
                else {
                    txt_photoUrl.height = 0
                    zeroMargins(txt_photoUrl)
                }
                // A row without image bytes keeps its text but gets no image, go-to button or
                // click listeners.
                if (photoData[i].photo != null) {
                    val img_photo = photoLayout.findViewById<ImageButton>(R.id.img_photo)
                    val bitmap: Bitmap = BitmapFactory.decodeByteArray(
                        photoData[i].photo, 0,
                        photoData[i].photo!!.size
                    )
                    // portrait photos get a fixed size of 225 x 300 dp
                    if (bitmap.height > bitmap.width) {
                        // At density 2.0, 300 dp becomes 600 px and 225 dp becomes 450 px.
                        img_photo.layoutParams.height =
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics).toInt()
                        img_photo.layoutParams.width =
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 225f, resources.displayMetrics).toInt()
                    }
                    val img_goto = photoLayout.findViewById<ImageButton>(R.id.img_goto)
                    val photoLat = photoData[i].lat
                    val photoLng = photoData[i].lng
                    // Zero for both coordinates counts as "no location". Example: lat 0.0 with lng
                    // 151.2 still shows the button. INVISIBLE keeps the button's space in the row.
                    if (photoLat == 0.0 && photoLng == 0.0 || !sameState) {
                        img_goto.visibility = View.INVISIBLE
                    } else {
                        // Tapping returns lat, lng and zoom 12 to the caller as RESULT_OK and
                        // closes this screen.
                        img_goto.setOnClickListener {
                            val res = Intent()
                            res.putExtra("lat", photoLat)
                            res.putExtra("lng", photoLng)
                            res.putExtra("zoom", 12)
                            setResult(Activity.RESULT_OK, res)
                            finish()
                        }
                    }
                    img_photo.setImageBitmap(bitmap)
                    val img_openInNew =
                        photoLayout.findViewById<ImageButton>(R.id.img_open_in_new)
                    // The full-sized photo's address is the app string "url_photos" followed by
                    // the photo's name.
                    val fileName =
                        MyUtils.getAppString(applicationContext, "url_photos") + photoData[i].name
                    // One listener serves both the image and the open-in-new button; when offline
                    // it only shows a toast and returns before any intent is built.
                    val listener = View.OnClickListener {
                        if (!MyUtils.isOnline(applicationContext)) {
                            Toast.makeText(
                                this@HTMLDetailsActivity,
                                "You have no internet connection\n- full-sized photo cannot be retrieved",
                                Toast.LENGTH_SHORT
                            ).show()
                            return@OnClickListener
                        }
                        Timber.v(fileName)
                        val rt = Intent(Intent.ACTION_VIEW)
                        rt.setDataAndType(Uri.parse(fileName), "image/jpeg")
                        // The image viewer is started in a new task.
                        rt.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(rt)
                    }
                    img_photo.setOnClickListener(listener)
                    img_openInNew.setOnClickListener(listener)
                }
                // divider
                layoutInflater.inflate(R.layout.divider, photosLayout, attachToRoot)
                // Two increments per photo: one for the photo row and one for the divider inflated
                // just above.
                llIndex++
                llIndex++
            }
        }
    /**
     * Margins are zeroed only when the view's layout params support margins; otherwise the view is
     * left unchanged. requestLayout makes the change take effect.
     */
    private fun zeroMargins(view: View) {
        val params = view.layoutParams
        if (params is ViewGroup.MarginLayoutParams) {
            params.setMargins(0, 0, 0, 0)
            view.requestLayout()
        }
    }
    // load a thumbnail into the button; tapping it opens the full-sized photo
    private fun getPhoto(url: String, img_photo: ImageButton) {
        Timber.v("thumbnail at .. $url")
        // url with thumbnail identifier
        // take off the thumbnail identifier, revealing full-sized photo url
        val fullSizeUrl = url.replace("_t.jpg", ".jpg") // remove the thumbnail flag
        // The thumbnail is decoded at no more than 500 by 500 pixels as RGB_565; on a failed
        // request the button shows the img_missing drawable instead.
        val imgReq = ImageRequest(url,
            { response ->
                if (response.height > response.width) {
                    img_photo.layoutParams.height =
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics)
                            .toInt()
                    img_photo.layoutParams.width =
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 225f, resources.displayMetrics)
                            .toInt()
                }
                img_photo.setOnClickListener {
                    Timber.v(fullSizeUrl)
                    val rt = Intent(Intent.ACTION_VIEW)
                    rt.setDataAndType(Uri.parse(fullSizeUrl), "image/jpeg")
                    rt.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(rt)
                }
                img_photo.setImageBitmap(response)
            }, 500, 500, null, Bitmap.Config.RGB_565
        ) { img_photo.setImageResource(R.drawable.img_missing) }
        VolleyRequestQueue.getInstance(applicationContext).addToRequestQueue(imgReq)
    }
    /**
     * Appends one entry to photoData; the arguments pass lng before lat, in the same order as the
     * PhotoData constructor.
     */
    fun addPhotoData(
        name: String,
        symbol: String,
        title: String,
        caption: String,
        location: String,
        copyright: String,
        credit: String,
        url: String,
        state: String,
        country: String,
        photo: ByteArray,
        lng: Double,
        lat: Double
    ) {
        photoData.add(PhotoData(name, symbol, title, caption, location, copyright, credit, url, state, country, photo, lng, lat))
    }

    // User wants to view PDF, but needs to grant permission first
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        results: IntArray
    ) {
        // Only the VIEW_PDF_FILE request code is handled; other codes are ignored.
        if (requestCode == VIEW_PDF_FILE) {
            // Request for permission to view pdf.
            if (results.size == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted..
                MyUtils.viewPdfFile(pdfName!!, applicationContext, this)
               // bump check-PDF-viewer count if it's due (even +value)
                if (MainActivity.hintCheckPDF % 2 == 0) ++MainActivity.hintCheckPDF
            }
        }
    }

    /**
     * Filled through the getData call in onCreate or addPhotoData, then read in order by
     * listPhotos.
     */
    protected var photoData = mutableListOf<PhotoData>()
    inner class PhotoData( // holds the data of each listed photo
        internal var name: String, internal var symbol: String, internal var title: String?, internal var caption: String?,
        internal var location: String?, internal var copyright: String?, internal var credit: String?, internal var url: String?,
        internal var state: String, internal var country: String, internal var photo: ByteArray?, internal var lng: Double, internal var lat: Double
        ) {}

    companion object {
        private val TAG = "HTMLDetailsActivity"
        /**
         * With true, each inflate adds the new view straight into the photos layout and returns
         * that layout, which is why listPhotos relies on llIndex and getChildAt.
         */
        private val attachToRoot = true
        /**
         * Request code that onRequestPermissionsResult matches before opening the PDF.
         */
        val VIEW_PDF_FILE = 3

    }
}
