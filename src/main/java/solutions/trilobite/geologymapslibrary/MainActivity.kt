/*
 * Runs the map screen. On create it loads fonts and encrypted preferences, then shows a disclaimer
 * until it is accepted, and only then builds the map UI, loads stored trails and locations,
 * registers for GPS trail broadcasts and waits for the map. Spinners pick a base map, an overlay
 * and a data layer from files on the device, each loaded on its own thread; addBaseMapAsOverlay
 * and addTransparencyAsOverlay are the public steps that put a loaded provider on the map. Taps on
 * the map, lines, polygons and info windows lead to teasers and detail screens, whose results can
 * move the camera. onResume reacts to companion flags such as layerDeleted and filesChanged,
 * clearing each before acting on it.
 */
package solutions.trilobite.geologymapslibrary

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.github.rtoshiro.secure.SecureSharedPreferences
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.maps.android.data.Feature
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer

import java.io.File
import java.lang.ref.WeakReference
import java.util.Timer

import solutions.trilobite.geologymapslibrary.databinding.ActivityDisclaimerBinding
import solutions.trilobite.geologymapslibrary.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    /**
     * Set only in startMapScreen, so while the disclaimer shows it is uninitialised; onResume and
     * onDestroy test isInitialized for that reason.
     */
    private lateinit var binding: ActivityMainBinding
    lateinit var context: Context
    /**
     * Null until onMapReady, so handlers that can fire earlier use safe calls.
     */
    var mMap: GoogleMap? = null
    /**
     * Provider of the open base map; it is null while the Google base map is selected, and
     * showTeaser and openDetails need it.
     */
    var mbxProvider: MBTilesProvider? = null
    /**
     * Absolute path of the open base map; openBaseMap compares against it to skip reopening the
     * same file.
     */
    var mbxFullName: String? = null
    var transProvider: MBTilesProvider? = null
    var waitDialog: AlertDialog? = null
    lateinit var fusedLocationClient: FusedLocationProviderClient

    private lateinit var pref: SecureSharedPreferences
    /**
     * Auto-commit is off, so every change made through it needs an apply() before it is stored.
     */
    private lateinit var prefEditor: SecureSharedPreferences.Editor
    private var billingClient: BillingClient? = null
    private var baseOverlay: TileOverlay? = null
    private var transOverlay: TileOverlay? = null
    private var teaserMarker: Marker? = null
    /**
     * Camera target and zoom from just before the last moveTo; btnNavBack returns there.
     */
    private var navBack: Pair<LatLng, Float>? = null
    private var speech: Speech? = null
    private var talking = false
    /**
     * Exists only while autoCenter is on and fires OneMinuteTimerTask once a minute.
     */
    private var timer: Timer? = null
    /**
     * Fixes of the trail being recorded; cleared when a trail starts and written as a whole when
     * it ends.
     */
    private val trailCoords = mutableListOf<GpsCoordSerial>()
    /**
     * Spinner position p maps to index p - 1 in these lists, because position 0 is the "none"
     * entry.
     */
    private var mapFiles = listOf<File>()
    private var overlayFiles = listOf<File>()
    private var geojsonFiles = listOf<File>()
    /**
     * Menu position p opens menuSkus[p - 1]; the entry after the last SKU is the data-layer
     * toggle.
     */
    private var menuSkus = listOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        screenDensity = resources.displayMetrics.density
        fontUbuntu = Typeface.createFromAsset(assets, "fonts/Ubuntu-R.ttf")
        fontUbuntuMedium = Typeface.createFromAsset(assets, "fonts/Ubuntu-M.ttf")
        fontUbuntuBold = Typeface.createFromAsset(assets, "fonts/Ubuntu-B.ttf")
        // Opened before anything else so the disclaimer, licence and map-name settings can be
        // read.
        pref = SecureSharedPreferences(applicationContext, "SECURE_PREFS_KEY")
        prefEditor = pref.edit()
        prefEditor.setAutoCommit(false)
        // Before any map opens: with no mappings every map would count as unlocked.
        SubscrSimpleActivity.populateSubscriptionLists()
        // Once the disclaimer flag is stored, later launches go straight to the map.
        if (pref.getBoolean(DISCLAIMER_ACCEPTED, false)) startMapScreen() else showDisclaimer()
    }

    private fun showDisclaimer() {
        val disclaimer = ActivityDisclaimerBinding.inflate(layoutInflater)
        setContentView(disclaimer.root)
        disclaimer.btnAccept.setOnClickListener {
            prefEditor.putBoolean(DISCLAIMER_ACCEPTED, true)
            prefEditor.apply()
            startMapScreen()
        }
        // Declining closes the activity without building the map screen.
        disclaimer.btnDisagree.setOnClickListener { finish() }
    }

    private fun startMapScreen() {
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        started = true
        MyUtils.renameSimpleGeologyMaps(this, pref, prefEditor)
        // With nothing saved, the Google base map is the default.
        mapFileName = pref.getString(getString(R.string.saved_mbtiles), getString(R.string.google_normal))!!
        checkAppLicence()

        // Kept in the companion, so a recreated activity reuses the existing database object.
        sqliteTrails = sqliteTrails ?: SQLiteTrails()
        // Trails and locations are read only when initialisation returns 0; the range
        // 0..Int.MAX_VALUE reads every id.
        if (sqliteTrails!!.initialiseDatabase(this, true) == 0) {
            sqliteTrails!!.readTrails(trails, 0, Int.MAX_VALUE)
            sqliteTrails!!.readLocations(locations, 0, Int.MAX_VALUE)
        }
        SQLitePhotos().createNewCachedDB(this)
        SQLitePhotos().openDB(this)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        val filter = IntentFilter(getString(R.string.action_trail_coord))
        filter.addAction(getString(R.string.action_trail_end))
        // Registered only here, on the map path; onDestroy unregisters it under the same binding
        // check.
        registerReceiver(trailReceiver, filter)
        setControls()
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { onMapReady(it) }
    }

    // The app's own subscription: unlicensed users are offered it once billing answers.
    private fun checkAppLicence() {
        // The stored licence state applies at once, and billing can update it later.
        appLicensed = pref.getBoolean(getString(R.string.saved_lic_state), false)
        // Purchase updates are ignored here; only the check run after setup counts.
        billingClient = BillingClient.newBuilder(this).setListener { _, _ -> }.enablePendingPurchases().build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Purchases are saved only when billing setup succeeds; on a disconnect nothing
                // happens.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    SubscrSimpleActivity.savePurchasedSubscriptions(billingClient, prefEditor, true, this@MainActivity)
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun onMapReady(map: GoogleMap) {
        mMap = map
        // Starts at latitude -28, longitude 134, zoom 4, which matches the companion's starting
        // zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-28.0, 134.0), 4f))
        map.setInfoWindowAdapter(TeaserInfoWindowAdapter(this))
        map.setOnMapClickListener { showTeaser(it) }
        map.setOnInfoWindowClickListener { openDetails(it) }
        // Lines tagged with a TrailGPS open that trail's screen, and lines tagged with a
        // data-layer Feature show its teaser at the line's first point; other lines do nothing.
        map.setOnPolylineClickListener { line ->
            val tag = line.tag
            if (tag is TrailGPS) openTrailOrLocationDetails(trails.indexOf(tag), false, true)
            else if (tag is Feature) showFeatureTeaser(tag, line.points[0])
        }
        map.setOnPolygonClickListener { poly -> (poly.tag as? Feature)?.let { showFeatureTeaser(it, poly.points[0]) } }
        map.setOnCameraMoveListener { cameraMoved() }
        // Called once by hand so zoom and the scale bar are right before the user moves the
        // camera.
        cameraMoved()
        // mMap is already set here; plotTrailsAndLocations does nothing while it is null.
        plotTrailsAndLocations()
        fillSpinners()
    }

    /**
     * Keeps the companion zoom current for search and redraws the scale bar for the new zoom and
     * the latitude of the centre.
     */
    private fun cameraMoved() {
        val camera = mMap!!.cameraPosition
        zoom = camera.zoom
        binding.scaleBar.update(camera.zoom, camera.target.latitude)
    }

    private fun setControls() {
        binding.layersSpinner.onItemSelectedListener = selected { openBaseMap(it) }
        binding.transSpinner.onItemSelectedListener = selected { openOverlay(it) }
        binding.geojsonSpinner.onItemSelectedListener = selected { openGeojson(it) }
        binding.spnMenu.onItemSelectedListener = selected { menuChosen(it) }
        binding.seekTrans.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The slider runs 0 to 100; for example, 40 sets transparency 0.4 on the overlay.
                transOverlay?.transparency = progress / 100f
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        binding.btnLocation.setOnClickListener {
            AlertDialog.Builder(this).setMessage("Mark your current GPS location?")
                .setPositiveButton("OK", NewLocationClickListener(this))
                .setNegativeButton("Cancel", null).show()
        }
        binding.showTrail.setOnClickListener { toggleTrail() }
        binding.btnSpeak.setOnClickListener {
            talking = !talking
            // Speech is created on the first switch-on and then kept until onDestroy shuts it
            // down.
            if (talking && speech == null) speech = Speech(this)
            binding.btnSpeak.isActivated = talking
            Toast.makeText(this, if (talking) "Talking geology on" else "Talking geology off", Toast.LENGTH_SHORT).show()
        }
        binding.btnMyLocation.setOnClickListener {
            panToMyLocation()
            autoCenter = !autoCenter
            binding.btnMyLocation.isActivated = autoCenter
            // Any old timer is always cancelled first, so toggling never leaves two running; a new
            // one first fires one minute later.
            timer?.cancel()
            timer = null
            if (autoCenter) timer = Timer().apply { schedule(OneMinuteTimerTask(this@MainActivity), MINUTE, MINUTE) }
        }
        binding.btnZoomIn.setOnClickListener { mMap?.animateCamera(CameraUpdateFactory.zoomIn()) }
        binding.btnZoomOut.setOnClickListener { mMap?.animateCamera(CameraUpdateFactory.zoomOut()) }
        binding.btnNavBack.setOnClickListener { navBack?.let { moveTo(it.first, it.second) } }
        binding.imgSearch.setOnClickListener { search(binding.editSearch.text.toString()) }
        binding.downloadButton.setOnClickListener { startActivity(Intent(this, DownloadsListActivity::class.java)) }
    }

    /**
     * Wraps a position callback as a spinner listener; an empty selection is ignored.
     */
    private fun selected(action: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = action(position)
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private fun setItems(spinner: Spinner, items: List<String>, selection: Int) {
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
        // A saved name that is not found gives indexOfFirst -1, so -1 + 1 selects the "none" entry
        // at 0.
        spinner.setSelection(maxOf(selection, 0))
    }

    // Fills the layer spinners from the files now in the maps and features folders.
    private fun fillSpinners() {
        val files = MyUtils.getMapFilesList(this)!!
        mapFiles = files.filter { !MyUtils.isOverlay(it.name) }
        overlayFiles = files.filter { MyUtils.isOverlay(it.name) }
        geojsonFiles = Geojson.getGeojsonFilesList(this)
        setItems(binding.layersSpinner, listOf(getString(R.string.google_normal)) + mapFiles.map { MyUtils.createDisplayString(it.name, 32) },
            mapFiles.indexOfFirst { it.name == mapFileName } + 1)
        setItems(binding.transSpinner, listOf("No overlay") + overlayFiles.map { MyUtils.createDisplayString(it.name, 32) },
            overlayFiles.indexOfFirst { it.name == transparency } + 1)
        setItems(binding.geojsonSpinner, listOf("No data layer") + geojsonFiles.map { MyUtils.createDisplayString(it.name, 32) },
            geojsonFiles.indexOfFirst { it.name == geojsonFilename } + 1)
        fillMenu()
    }

    // The subscriptions, the app's own, and the data-layer setting.
    private fun fillMenu() {
        val appSku = if (country == Country.australia) SubscrSimpleActivity.SKU_AUS_GEO_MAPS else SubscrSimpleActivity.SKU_CANADIANAPP
        menuSkus = SubscrSimpleActivity.titles.keys.toList() + appSku
        setItems(binding.spnMenu, listOf("\u2630") + SubscrSimpleActivity.titles.values + getString(R.string.app_name) +
            ("Data layers: only features in view " + if (geojsonInMapView) "(on)" else "(off)"), 0)
    }

    private fun openBaseMap(position: Int) {
        // Position 0 is the Google base map, with no file.
        val file = if (position == 0) null else mapFiles[position - 1]
        if (file != null && file.absolutePath == mbxFullName) return
        // the previous map goes before another one starts loading
        baseOverlay?.remove()
        baseOverlay = null
        binding.txtTrilobite.text = ""
        if (file == null) {
            mbxProvider = null
            mbxFullName = null
            mapFileName = getString(R.string.google_normal)
        } else {
            mapFileName = file.name
            mbxFullName = file.absolutePath
            mbxProvider = MBTilesProvider()
            // The provider exists before the thread starts; addBaseMapAsOverlay later puts a
            // provider on the map.
            Thread { BaseMapLoader(this)() }.start()
        }
        // Stored in every case, including the Google base map, so the next launch reopens the same
        // choice.
        prefEditor.putString(getString(R.string.saved_mbtiles), mapFileName)
        prefEditor.apply()
    }

    /**
     * Needs the map and a non-null provider; any earlier base overlay is replaced, and the camera
     * fits the provider's bounds when it has them.
     */
    fun addBaseMapAsOverlay(provider: MBTilesProvider?) {
        baseOverlay?.remove()
        baseOverlay = mMap!!.addTileOverlay(TileOverlayOptions().tileProvider(provider!!).zIndex(BASEINDEX))
        binding.txtTrilobite.text = MyUtils.createDisplayString(mapFileName, 32)
        provider.bounds?.let { mMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(it, 0)) }
    }

    /**
     * transparency holds the overlay's file name, or "" when no overlay is chosen; the old overlay
     * is removed either way.
     */
    private fun openOverlay(position: Int) {
        transOverlay?.remove()
        transOverlay = null
        if (position == 0) {
            transparency = ""
            return
        }
        val file = overlayFiles[position - 1]
        transparency = file.name
        transProvider = MBTilesProvider()
        Thread { TransparencyLoader(this, file)() }.start()
    }

    /**
     * The slider's current value applies, so the chosen transparency carries over to a newly
     * loaded overlay.
     */
    fun addTransparencyAsOverlay() {
        transOverlay?.remove()
        transOverlay = mMap!!.addTileOverlay(TileOverlayOptions().tileProvider(transProvider!!).zIndex(TRANSINDEX)
            .transparency(binding.seekTrans.progress / 100f))
    }

    private fun openGeojson(position: Int) {
        // A teaser from the previous data layer would otherwise remain.
        teaserMarker?.remove()
        if (position == 0) {
            Geojson.clearPlot(geojsonPlots)
            geojsonFilename = ""
            return
        }
        val file = geojsonFiles[position - 1]
        geojsonFilename = file.name
        // The dialog is shown before the plotting thread starts, so it is already in waitDialog
        // for that thread.
        waitDialog = AlertDialog.Builder(this).setMessage("Plotting " + MyUtils.createDisplayString(file.name, 30) + " ..").show()
        Thread { PlotGeojsonFeaturesTask(this, file)() }.start()
    }

    private fun menuChosen(position: Int) {
        // Resetting the selection below fires this listener again with 0, which returns here.
        if (position == 0) return
        // The heading shows again, and the same entry can be chosen another time.
        binding.spnMenu.setSelection(0)
        if (position <= menuSkus.size) {
            startActivity(Intent(this, SubscrSimpleActivity::class.java).putExtra("sku", menuSkus[position - 1]))
        } else {
            geojsonInMapView = !geojsonInMapView
            fillMenu()
        }
    }

    // A tap on an interactive base map shows the teaser of the unit under it.
    private fun showTeaser(ll: LatLng) {
        // Stored even when no teaser follows; openDetails uses it for the full tip and lith code.
        tapLatLng = ll
        val mbx = mbxProvider ?: return
        // Teasers need an interactive base map that is actually on the map.
        if (baseOverlay == null || !mbx.isInteractive()) return
        val teaser = mbx.getTeaser(ll) ?: return
        val lithCode = mbx.getLithCode(ll)
        if (lithCode != null) SQLitePhotos().pingIfNoPhotos(WeakReference(this), this, lithCode)
        else SQLitePhotos.numPhotos = 0
        teaserMarker?.remove()
        // The marker is fully transparent, so only its info window is seen; teaser[0] becomes the
        // title and teaser[1] the snippet.
        teaserMarker = mMap!!.addMarker(MarkerOptions().position(ll).title(teaser[0]).snippet(teaser[1]).alpha(0f))
        teaserMarker!!.showInfoWindow()
    }

    private fun showFeatureTeaser(feature: Feature, at: LatLng) {
        teaserMarker?.remove()
        teaserMarker = mMap!!.addMarker(MarkerOptions().position(at).alpha(0f))
        // The tag is how the info-window adapter and openDetails recognise a data-layer teaser.
        teaserMarker!!.tag = feature
        teaserMarker!!.showInfoWindow()
    }

    /**
     * Chooses by the marker's tag: a location opens its manage screen, a GeoJsonFeature shows the
     * companion's geojsonHtml and geojsonTitle, and the map teaser shows the full tip at
     * tapLatLng; any other marker is ignored.
     */
    private fun openDetails(marker: Marker) {
        val tag = marker.tag
        val details = Intent(this, HTMLDetailsActivity::class.java)
        if (tag is LocationGPS) {
            openTrailOrLocationDetails(locations.indexOf(tag), false, false)
            return
        } else if (tag is GeoJsonFeature) {
            details.putExtra("html", geojsonHtml).putExtra("title", geojsonTitle)
        } else if (marker == teaserMarker && mbxProvider != null) {
            val mbx = mbxProvider!!
            details.putExtra("html", mbx.getFullTip(tapLatLng)).putExtra("title", marker.title)
                .putExtra("subtitle", marker.snippet).putExtra("state", mbx.getJsonVal("state"))
                .putExtra("trilobitemap", mbx.isTrilobiteMap()).putExtra("lithcode", mbx.getLithCode(tapLatLng))
        } else return
        startActivityForResult(details, REQUEST_DETAILS)
    }

    /**
     * index comes from indexOf, so -1 (item not in the list) opens nothing. The visible bounds go
     * to the manage screen, and the tapped item is left in the companion.
     */
    fun openTrailOrLocationDetails(index: Int, isNew: Boolean, isTrail: Boolean) {
        if (index < 0) return
        if (isTrail) tappedTrail = trails[index] else tappedLocn = locations[index]
        val bounds = mMap!!.projection.visibleRegion.latLngBounds
        val manage = Intent(this, TrailOrLocationActivity::class.java)
            .putExtra("north", bounds.northeast.latitude).putExtra("south", bounds.southwest.latitude)
            .putExtra("east", bounds.northeast.longitude).putExtra("west", bounds.southwest.longitude)
            .putExtra("isTrail", isTrail).putExtra("isNew", isNew).putExtra("index", index)
        startActivityForResult(manage, REQUEST_MANAGE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the manage screen closes, everything is replotted whatever the result; a details
        // result moves the camera only when it is OK, with zoom 12 if none is given.
        if (requestCode == REQUEST_MANAGE) plotTrailsAndLocations()
        else if (requestCode == REQUEST_DETAILS && resultCode == RESULT_OK && data != null)
            moveTo(LatLng(data.getDoubleExtra("lat", 0.0), data.getDoubleExtra("lng", 0.0)), data.getIntExtra("zoom", 12).toFloat())
    }

    // Moves the camera, remembering where it was for btnNavBack.
    private fun moveTo(target: LatLng, newZoom: Float) {
        val camera = mMap!!.cameraPosition
        navBack = Pair(camera.target, camera.zoom)
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(target, newZoom))
    }

    private fun plotTrailsAndLocations() {
        // Without a map there is nothing to plot.
        val map = mMap ?: return
        for (trail in trails) trail.plotTrail(map)
        // Old location markers are removed and the list emptied before the locations are drawn
        // again.
        for (marker in locnMarkers) marker?.remove()
        locnMarkers.clear()
        for (location in locations) {
            // The marker drawable is looked up by name; for example, hexColour "A1B2C3" looks for
            // circle_a1b2c3, and getIdentifier gives 0 when no such drawable exists.
            location.plot(map, resources.getIdentifier("circle_" + location.hexColour.lowercase(), "drawable", packageName))
        }
    }

    // Decimal "lat, lng", or UTM "zone[N],easting,northing" as MyUtils.wgs84_utmstr writes it.
    private fun search(text: String) {
        // Empty text gives one empty part, which matches neither form.
        val parts = text.split(",").map { it.trim() }
        val utmZone = Regex("(\\d{1,2})([NnSs]?)").matchEntire(parts[0])
        val ll = try {
            if (parts.size == 2) parts.map { it.toDouble() }.let { (lat, lng) ->
                if (lat in -90.0..90.0 && lng in -180.0..180.0) LatLng(lat, lng) else null }
            else if (parts.size == 3 && utmZone != null) MyUtils.utm2wgs84(utmZone.groupValues[1].toInt(),
                utmZone.groupValues[2].uppercase().ifEmpty { "S" }[0], parts[1].toDouble(), parts[2].toDouble())
            else null
        } catch (e: NumberFormatException) {
            // Any part that is not a number ends in the alert below.
            null
        }
        if (ll == null) {
            alert("Enter a position as latitude, longitude (e.g. -33.86, 151.21) or UTM zone, easting, northing (e.g. 56,334000,6252000).")
            return
        }
        // Zooms in to at least 12, but never out.
        moveTo(ll, maxOf(zoom, 12f))
        MyUtils.markLocation(ll, this)
        plotTrailsAndLocations()
    }

    fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Needs both the GPS provider on and fine-location permission.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    @android.annotation.SuppressLint("MissingPermission")
    fun panToMyLocation() {
        if (!isLocationEnabled()) return
        // The last known fix can be null, and then the camera stays where it is.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) mMap?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude)))
        }
    }

    private fun toggleTrail() {
        val service = Intent(this, ServiceGetGpsCoords::class.java)
        // No trail running, so a new one starts with a sequential id and the recording service.
        if (currentTrail == null) {
            currentTrail = TrailGPS(MyUtils.sequentialID(this))
            trailCoords.clear()
            ContextCompat.startForegroundService(this, service)
        } else {
            // currentTrail stays set until the trail-end broadcast arrives, so the button stays
            // active until then.
            stopService(service)
        }
        binding.showTrail.isActivated = currentTrail != null
    }

    private val trailReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Broadcasts arriving while no trail is recording are dropped.
            val trail = currentTrail ?: return
            if (intent.action == getString(R.string.action_trail_coord)) {
                val ll = LatLng(intent.getDoubleExtra("Latitude", 0.0), intent.getDoubleExtra("Longitude", 0.0))
                val speed = intent.getFloatExtra("Speed", 0f)
                trail.addPoint(ll, speed)
                trailCoords.add(GpsCoordSerial(ll, speed))
                mMap?.let { trail.plotTrail(it) }
                if (talking && mbxProvider != null && baseOverlay != null)
                    // Spoken only while talking is on and a base map is shown; a missing bearing
                    // is passed as 999.
                    TalkGeology(WeakReference(this@MainActivity), ctx, mbxProvider!!, speech!!, ll, speed,
                        intent.getFloatExtra("Bearing", 999f), false)
            } else {
                // The end broadcast stores the whole trail from trailCoords, adds it to trails,
                // and clears the recording state.
                sqliteTrails!!.writeEntireTrail(trail.id, trail.title, trail.descr, trailCoords.toList())
                trails.add(trail)
                currentTrail = null
                binding.showTrail.isActivated = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing before the map screen exists and the map is ready.
        if (!::binding.isInitialized || mMap == null) return
        // Layers whose selection is already "none" are reset, and a spinner refill is then forced.
        if (layerDeleted) {
            layerDeleted = false
            if (mapFileName == getString(R.string.google_normal)) openBaseMap(0)
            if (transparency == "") openOverlay(0)
            if (geojsonFilename == "") Geojson.clearPlot(geojsonPlots)
            filesChanged = true
        }
        if (filesChanged) {
            filesChanged = false
            // The saved base-map name is read again before the spinners reselect it.
            mapFileName = pref.getString(getString(R.string.saved_mbtiles), mapFileName)!!
            fillSpinners()
        }
        if (ImportActivity.updatedTrailsDB) {
            ImportActivity.updatedTrailsDB = false
            // Only the imported id range is read, so trails and locations already loaded are not
            // read twice.
            sqliteTrails!!.readTrails(trails, ImportActivity.idStart, ImportActivity.idFinish)
            sqliteTrails!!.readLocations(locations, ImportActivity.idStart, ImportActivity.idFinish)
            plotTrailsAndLocations()
        }
    }

    override fun onDestroy() {
        // Registration happened only on the map path, so this check pairs the two.
        if (::binding.isInitialized) {
            unregisterReceiver(trailReceiver)
            started = false
        }
        timer?.cancel()
        speech?.shutdown()
        billingClient?.endConnection()
        super.onDestroy()
    }

    fun alert(message: String) {
        AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(message)
            .setNeutralButton("OK", null).show()
    }

    /**
     * Public and process-wide state that outlives any one MainActivity.
     */
    companion object {
        private const val DISCLAIMER_ACCEPTED = "disclaimer.accepted"
        private const val REQUEST_DETAILS = 1
        private const val REQUEST_MANAGE = 2
        private const val MINUTE = 60_000L
        // z-order of what is drawn on the map
        const val BASEINDEX = 1f
        const val TRANSINDEX = 2f
        const val GISINDEX = 3f
        const val TRAILINDEX = 4f
        const val LOCNINDEX = 5f
        const val LIMIT_TITLE = 30
        const val LIMIT_DESCR = 60
        const val NOTIFY_GPS = 1

        /**
         * Fixed here; fillMenu uses it to choose the app's own SKU.
         */
        val country = Country.australia
        var started = false
        var testPhone = false
        var appLicensed = false
        var filesChanged = false
        var layerDeleted = false
        var openedDetails = false
        var hintCheckPDF = 0
        var screenDensity = 1f
        var fontUbuntu: Typeface? = null
        var fontUbuntuMedium: Typeface? = null
        var fontUbuntuBold: Typeface? = null

        /**
         * Updated on every camera move.
         */
        var zoom = 4f
        const val lowZoom = 10f
        const val highZoom = 15f
        var tapLatLng = LatLng(0.0, 0.0)
        val numPhotos get() = SQLitePhotos.numPhotos

        var mapFileName = ""
        var transparency = ""
        var autoCenter = false

        /**
         * Created once and then reused by later instances.
         */
        var sqliteTrails: SQLiteTrails? = null
        val trails = mutableListOf<TrailGPS>()
        val locations = mutableListOf<LocationGPS>()
        var currentTrail: TrailGPS? = null
        var tappedTrail: TrailGPS? = null
        var tappedLocn: LocationGPS? = null
        val locnMarkers = mutableListOf<Marker?>()
        var locnMarker: Marker? = null

        var geojsonFilename = ""
        var geojsonInMapView = false
        var geojsonLayer: GeoJsonLayer? = null
        /**
         * What the current data layer has drawn; Geojson.clearPlot is given this list.
         */
        val geojsonPlots = ArrayList<Any>()
        var geojsonMarker: Marker? = null
        var geojsonTitle: String? = null
        var geojsonHtml: String? = null
        var geojsonTitleMustache = ""
        var geojsonHtmlMustache = ""
    }
}
