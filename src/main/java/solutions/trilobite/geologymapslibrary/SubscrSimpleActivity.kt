/*
 * Shows a feature list and the subscription status for one Play product, whose id arrives in the
 * launching intent's "sku" extra, and lets the user buy it through the Play Billing client.
 * onCreate adds the feature rows to a vertical layout and fills the shared per-country product
 * tables. It then connects to billing and asks for that product's details; when they arrive, the
 * top row's title and the button visibility are set from flags cached in the secure preferences. A
 * finished purchase comes back through onPurchasesUpdated, which acknowledges it and rewrites
 * every cached flag via the companion's savePurchasedSubscriptions. The companion functions take
 * the billing client and preference editor as arguments, so they do not depend on an instance of
 * this activity.
 */
package solutions.trilobite.geologymapslibrary

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.github.rtoshiro.secure.SecureSharedPreferences

import timber.log.Timber

/**
 * Implements both billing listeners so the client built in querySubscriptionAsync reports purchase
 * updates and acknowledgement results to this instance.
 */
class SubscrSimpleActivity : Activity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Product id from the intent, set in onCreate before anything else reads it; it chooses the
     * feature rows, the product whose details are queried, the purchases that get acknowledged and
     * the preference key that is checked.
     */
    internal var SKU: String = ""
    /**
     * Stays null until the detail callback stores the first result; while it is null, subscribe
     * shows an alert instead of launching the purchase flow.
     */
    internal var skuDetails: SkuDetails? = null
    /**
     * Holds the rows; child 0 is the heading row that updateTopTitle overwrites.
     */
    internal var linearLayout: LinearLayout? = null
    /**
     * Index the next row added by addTitleDescr will have; it equals the child count only if the
     * layout starts empty and nothing else adds children.
     */
    internal var llIndex: Int = 0
    /**
     * Built anew in querySubscriptionAsync and disconnected in onDestroy.
     */
    private var mBillingClient: BillingClient? = null
    private var pref: SecureSharedPreferences? = null
    /**
     * Auto-commit is turned off in onCreate, so writes through this editor persist only when apply
     * is called, as both companion functions do.
     */
    private var prefEditor: SecureSharedPreferences.Editor? = null

    companion object {
        private const val TAG = "SubscrSimpleActivity"

        // (arbitrary) request code for the purchase flow
        internal val RC_REQUEST = 10002

        // Google Play supported purchases
        val SKU_WA_TENEMENTS = "wa_tenements"
        val SKU_GOLDVIC      = "goldvic"
        val SKU_GOLDNSW      = "goldnsw"
        val SKU_GOLDQLD      = "goldqld"
        val SKU_PROFESSIONAL   = "professional"
        /**
         * The app-level products (aus_geo_talking_maps, intro_promo_2017, canadianapp) are not in
         * subscriptions; savePurchasedSubscriptions maps them to the licence flag, while add-on
         * product ids are used directly as preference keys.
         */
        val SKU_AUS_GEO_MAPS   = "aus_geo_talking_maps"
        val SKU_INTRO_PROMO_2017   = "intro_promo_2017"
        val SKU_CANADIANAPP   = "canadianapp"
        /**
         * Product id to display label, for add-on products only; in the detail callback, a SKU
         * missing from this map is treated as the app subscription and labelled "App".
         */
        var titles: Map<String,String> = emptyMap()
        /**
         * Map from a layer name to the product ids associated with it; several WA layers share the
         * single WA product.
         */
        var mappings: Map<String,List<String>> = emptyMap()
        /**
         * Add-on products whose flags are reset before each refresh; it stays empty until
         * populateSubscriptionLists has run.
         */
        var subscriptions: List<String> = emptyList()

        /**
         * Sets the in-memory licence flag on MainActivity and stores the same value under the
         * saved_lic_state key; prefEdit must be non-null or the !! throws.
         */
        fun saveAppLicensedState(state: Boolean, prefEdit: SecureSharedPreferences.Editor?, activity: Activity)
        {
            MainActivity.appLicensed = state
            prefEdit!!.putBoolean(activity.getString(R.string.saved_lic_state), state)
            prefEdit.apply()
        }

        /**
         * Reads cached subscription purchases synchronously and rewrites the stored flags.
         * hasPurchasedTheApp is three-state: null (no client or no list) leaves the licence
         * untouched, while true or false overwrites it. Example: an Australian user owning only
         * goldvic ends with goldvic=true, the other add-ons false and the licence false. With
         * offerAppSubscr true, this activity is then opened for the app product.
         */
        fun savePurchasedSubscriptions(billingClient: BillingClient?, prefEdit: SecureSharedPreferences.Editor?, offerAppSubscr: Boolean, activity: Activity)
        {
            var hasPurchasedTheApp: Boolean? = null
            // A null client gives a null result, so no flag changes at all and hasPurchasedTheApp
            // stays null.
            val result = billingClient?.queryPurchases(BillingClient.SkuType.SUBS)
            if (result != null) {
                val purchasesList = result.purchasesList
                if (purchasesList != null)
                {
                    hasPurchasedTheApp = false
                    // Every add-on flag is reset to false first, so a product that no longer
                    // appears in the list ends up unsubscribed; if subscriptions is still empty,
                    // no reset happens.
                    for (sub in subscriptions)
                    {
                        prefEdit!!.putBoolean(sub, false)  // set default
                    }
                    prefEdit!!.apply()
                    if (purchasesList.size > 0) {
                        for (p in purchasesList)
                        {
                            Timber.v(p.originalJson)
                            val state = p.purchaseState
                            Timber.v("(savePurchasedSubscr) ${p.sku} subscription state=$state")
                            // Only purchases with state 1 set anything; any other state leaves the
                            // false defaults and does not license the app.
                            if (state == 1) {
                                // Which app product counts depends on the country. Example: a
                                // Canadian user owning aus_geo_talking_maps falls to the else
                                // branch, so a flag is stored under that id and the licence stays
                                // false.
                                if (MainActivity.country == Country.australia && (p.sku == SKU_AUS_GEO_MAPS || p.sku == SKU_INTRO_PROMO_2017)) {
                                    hasPurchasedTheApp = true
                                } else if (MainActivity.country == Country.canada && p.sku == SKU_CANADIANAPP) {
                                    hasPurchasedTheApp = true
                                } else {
                                    // Any other product, including ones not in subscriptions, gets
                                    // a flag under its own id.
                                    prefEdit.putBoolean(p.sku, true)
                                }
                            }
                        }
                        prefEdit.apply()
                    } else {
                        Timber.v("(savePurchasedSubscr) No subscriptions purchased")
                    }
                } else {
                    Timber.v("(savePurchasedSubscr) NULL list of purchases")
                }
            }
            // Reached only when a purchase list was actually returned, so an empty list still
            // counts as a firm "not licensed".
            if (hasPurchasedTheApp != null)
            {
                // This means that the result tells us that the user has purchases the app (or not) so overwrite any existing setting
                if (hasPurchasedTheApp)
                {
                    Timber.v("(savePurchasedSubscr) App definitely licensed")
                    saveAppLicensedState(hasPurchasedTheApp, prefEdit, activity)
                }
                else
                {
                    Timber.v("(savePurchasedSubscr) App definitely NOT licensed")
                    saveAppLicensedState(hasPurchasedTheApp, prefEdit, activity)
                    // The caller's billing connection is ended before a new instance of this
                    // activity starts, because that instance builds its own client. NEW_TASK is
                    // needed because the start goes through the application context rather than an
                    // activity.
                    if (offerAppSubscr) {
                        val context = activity.applicationContext
                        billingClient?.endConnection()
                        val subscrIntent = Intent(context, SubscrSimpleActivity::class.java)
                        // Every country other than Australia is offered canadianapp.
                        if (MainActivity.country == Country.australia) {
                            subscrIntent.putExtra("sku", SKU_AUS_GEO_MAPS)
                        }
                        else
                        {
                            subscrIntent.putExtra("sku", SKU_CANADIANAPP)
                        }
                        subscrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(subscrIntent)
                    }
                }
            }
        }

        /**
         * Fills the tables only once per process, guarded by subscriptions being empty; the
         * country is read on the first call, and later changes to MainActivity.country do not
         * refill them.
         */
        fun populateSubscriptionLists()
        {
            if (subscriptions.isEmpty()) {
                // The else branch covers every country that is not Australia, not only Canada.
                if (MainActivity.country == Country.australia) {
                    titles = mapOf(
                        SKU_WA_TENEMENTS to "WA prospector",
                        SKU_GOLDVIC to "VIC gold",
                        SKU_GOLDNSW to "NSW gold",
                        SKU_GOLDQLD to "QLD gold"
                    )

                    mappings = mapOf(
                        "WA current tenements" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA graticular blocks" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA gold deposits" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA minexpl holes" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "Display selected WA leases" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA albany topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA broome topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA brunswickbay topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA carnarvon topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA darwin topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA esperance topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA hallscreek topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA hamersleyrange topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA kalgoorlie topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA lakemackay topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA meekatharra topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA nullarborplain topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA oakoverriver topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA perth topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA petermannranges topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "WA wiluna topo" to listOf(
                            SKU_WA_TENEMENTS
                        ),
                        "VIC gold" to listOf(
                            SKU_GOLDVIC
                        ),
                        "NSW gold" to listOf(
                            SKU_GOLDNSW
                        ),
                        "QLD gold" to listOf(
                            SKU_GOLDQLD
                        )
                    )
                    // subscriptions is assigned last, and its non-emptiness is what marks the
                    // tables as filled.
                    subscriptions = listOf(SKU_WA_TENEMENTS, SKU_GOLDVIC, SKU_GOLDNSW, SKU_GOLDQLD)
                }
                else  // canada
                {
                    titles = mapOf(
                        SKU_PROFESSIONAL to "Professional"
                    )

                    mappings = mapOf(
                        "ON gold" to listOf(
                            SKU_PROFESSIONAL
                        ),
                        "ON drillholes" to listOf(
                            SKU_PROFESSIONAL
                        ),
                        "ON mining claims" to listOf(
                            SKU_PROFESSIONAL
                        )
                    )
                    subscriptions = listOf(SKU_PROFESSIONAL)
                }
            }
        }

    }

    /**
     * The order matters: the layout must be set before listFeatures adds rows, the tables and
     * preferences must exist before the billing callback reads them, and SKU must be read before
     * listFeatures and querySubscriptionAsync.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("onCreate()")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_subscription)

        // The cast throws if ll_app_features is not a LinearLayout.
        linearLayout = findViewById<View>(R.id.ll_app_features) as LinearLayout

        populateSubscriptionLists()

        // Encrypted preference store that holds the per-product flags and the licence flag read in
        // the detail callback.
        pref = SecureSharedPreferences(applicationContext, "PREFS_PASSWORD_PLACEHOLDER")
        prefEditor = pref!!.edit()
        prefEditor!!.setAutoCommit(false)

        // The !! throws if the activity is started without a "sku" extra, so every launch must
        // supply one.
        SKU = intent.getStringExtra("sku")!!

        val txtHeading = findViewById<TextView>(R.id.txt_subscr_heading)
        txtHeading.typeface = MainActivity.fontUbuntuBold
        txtHeading.text = MyUtils.getAppString(applicationContext, "app_name")

        // The first row listFeatures adds becomes child 0, the heading row that updateTopTitle
        // rewrites.
        listFeatures()

        querySubscriptionAsync()
    }

    /**
     * With an OK response and a non-null list, matching purchases are acknowledged and then all
     * flags are rebuilt; any other result stores nothing. Purchases of other products in the list
     * are not acknowledged here.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach { purchase ->
                if (purchase.sku.equals(SKU) &&
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    !purchase.isAcknowledged
                ) {
                    Timber.v("(onPurchasesUpdated) Acknowledging the purchase")
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    // Acknowledgement is asynchronous and reports to
                    // onAcknowledgePurchaseResponse; the refresh below does not wait for it, since
                    // it checks only purchase state.
                    mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams, this)
                }
            }

            Timber.v("(onPurchasesUpdated) Registering all purchases")
            // Re-reads the billing cache instead of the list in hand, so every flag and the
            // licence are rewritten. offerAppSubscr is false, so no second instance of this
            // activity is opened.
            savePurchasedSubscriptions(mBillingClient, prefEditor, false, this)
        } else {
            // Handle any other error codes.
            billingResult.responseCode
        }
    }


    /**
     * Only logs the response code; a failed acknowledgement is not retried here.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        Timber.v("(onPurchasesUpdated) Purchase acknowledged - code="+billingResult.responseCode)
    }

    /**
     * Builds a fresh client and connects asynchronously; the detail query is sent only after setup
     * succeeds, and its callback decides what the heading and buttons show.
     */
    private fun querySubscriptionAsync()
    {
        val skuList = ArrayList<String>()
        skuList.add(SKU)
        val params = SkuDetailsParams.newBuilder()
        // The builder is kept and built only inside the setup callback, so it is captured by the
        // listener.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        Timber.v("skuList=%s", skuList.toString())

        Timber.v("(QuerySubscr:$SKU) Building BillingClient")
        mBillingClient = BillingClient.newBuilder(this@SubscrSimpleActivity).setListener(this).enablePendingPurchases().build()
        Timber.v("(QuerySubscr:$SKU) starting connection to billing")
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Timber.v("(QuerySubscr:$SKU) onBillingSetupFinished()")
                // On any failed setup nothing is queried, skuDetails stays null, and the screen
                // keeps its initial button state.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && mBillingClient != null)
                {
                    Timber.v("(QuerySubscr:$SKU) Query SKU Details")
                    mBillingClient!!.querySkuDetailsAsync(params.build(),
                        object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(billingResult: BillingResult,
                                                              skuDetailsList: MutableList<SkuDetails>?) {
                                Timber.v("(QuerySubscr:$SKU) result=${billingResult.debugMessage}, details=${skuDetailsList}")
                                if (skuDetailsList != null && skuDetailsList.size > 0) {
                                    // Only one SKU was requested, so the first entry is taken as
                                    // its details.
                                    skuDetails = skuDetailsList[0]
                                    var hasPurchased = true
                                    var label = "App"
                                    // An add-on SKU checks its own flag, and anything else checks
                                    // the licence flag. Both default to true when the key is
                                    // missing. Example: with no stored keys, the heading says
                                    // subscribed and Subscribe is hidden.
                                    if (titles.containsKey(SKU)) {
                                        hasPurchased = pref!!.getBoolean(SKU, true)
                                        label = titles[SKU] as String
                                    } else {
                                        // must be app
                                        hasPurchased = pref!!.getBoolean(getString(R.string.saved_lic_state), true)
                                    }
                                    Timber.v("User ${if(hasPurchased) "HAS " else "DOES NOT HAVE "}$label subscription.")
                                    val txtManageSub = findViewById<TextView>(R.id.btnManageSub)
                                    val txtSubscribe = findViewById<TextView>(R.id.btnSubscribe)

                                    if (hasPurchased) {
                                        val strTitle = String.format(getString(R.string.txt_subscribed), label)
                                        updateTopTitle(strTitle)
                                        // INVISIBLE rather than GONE, so the button keeps its
                                        // space in the layout.
                                        txtSubscribe.visibility = View.INVISIBLE
                                    }
                                    else {
                                        var strTitle: String = ""
                                        // A different message is used for the label "App", which
                                        // is every SKU missing from titles.
                                        if (label.equals("App")) strTitle = "You require the 'App' subscription (1-week free trial)"
                                        else strTitle = String.format(getString(R.string.txt_not_subscribed), label)
                                        updateTopTitle(strTitle)
                                        txtSubscribe.visibility = View.VISIBLE
                                    }
                                    // Manage is shown in both cases, but only after the details
                                    // have arrived.
                                    txtManageSub.visibility = View.VISIBLE
                                    Timber.v("(QuerySubscr:$SKU) Status of license updated in title.")
                                } else {
                                    Timber.v("(QuerySubscr:$SKU) Could not get the subscr details")
                                }
                            }
                        })
                } else {
                    // Setup failure is only logged; the user sees no message.
                    Timber.v("(QuerySubscr:$SKU) Problem connecting to billing LOCAL CACHE: ${billingResult.debugMessage}")
                }
            }
            override fun onBillingServiceDisconnected() {
                Timber.v("(QuerySubscr:$SKU) onBillingServiceDisconnected()")
            }
        })
    }

    /**
     * The flow needs the details stored by the query callback. Since skuDetails is set only inside
     * that client's callback, mBillingClient is non-null here. The outcome arrives later through
     * onPurchasesUpdated.
     */
    private fun subscribe()
    {
        if (skuDetails == null) {
            alert("Details for this subscription could not be retrieved from the Play Store. Check that you are connected to the internet, re-start the app, and try again.")
        } else {
            Timber.v("(Subscribe:$SKU) skuDetails=${skuDetails!!.toString()}")
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails!!).build()
            mBillingClient!!.launchBillingFlow(this@SubscrSimpleActivity, flowParams)
        }
    }

    /**
     * Inflating with attachToRoot true appends the new row to linearLayout, and the row is then
     * fetched by llIndex. This requires the layout to start with no children and the inflated root
     * to be a LinearLayout, or the index or cast fails.
     */
    private fun addTitleDescr(title: String, descr: String)
    {
        layoutInflater.inflate(R.layout.title_description, linearLayout, true)
        val ll = linearLayout!!.getChildAt(llIndex) as LinearLayout
        val t = ll.findViewById<TextView>(R.id.txt_title)
        t.typeface = MainActivity.fontUbuntuBold
        t.text = title
        val d = ll.findViewById<TextView>(R.id.txt_descr)
        d.typeface = MainActivity.fontUbuntuMedium
        d.text = descr
        llIndex += 1
    }

    private fun addPhoto(photoName: String)
    {
        // Intentionally does nothing: no photos are shown
    }

    /**
     * Always rewrites child 0, so it must run after listFeatures has added the first row, or
     * getChildAt returns null and the cast throws.
     */
    internal fun updateTopTitle(title: String)
    {
        val ll = linearLayout!!.getChildAt(0) as LinearLayout
        val t = ll.findViewById<TextView>(R.id.txt_title)
        t.typeface = MainActivity.fontUbuntuBold
        t.text = title
    }

    /**
     * The intro row and the closing licence row are always added; the rows between depend on
     * country and SKU. Example: Canada with goldvic matches no branch, so only those two rows
     * appear.
     */
    private fun listFeatures()
    {
        addTitleDescr("", "What do you get? ..")
        // These are separate ifs rather than else-if, but only one country branch can match.
        if (MainActivity.country == Country.canada) {
            if (SKU == SKU_CANADIANAPP) {
                addTitleDescr("Off-line interactive geology and resource maps",
                    "All maps are downloaded to your phone while in your office/home so that NO INTERNET IS REQUIRED IN THE FIELD. The downloaded maps are interactive, that is, when you tap on the geology or resouce a pop-up shows brief details about it, and then by tapping the pop-up full details are shown.")
                addTitleDescr("Color aero-magnetics imagery",
                    "Ontario-wide image, and higher-resolution images based on the 'super-grid' datasets.")
                addTitleDescr("Andandoned mines map",
                    "Interactive map showing various features of mines - eg. mine shafts, drives.")
                addTitleDescr(
                    "Record your trails and mark locations",
                    "With a single tap, enable the recording of your path as you travel. Mark locations on the map and record notes. This data can be exported to Google Earth, QGIS or your proprietary GIS system. All of your data is abolutely PRIVATE."
                )
                addTitleDescr(
                    "Spoken geology as you drive",
                    "With a single tap, enable the app to speak the geology each time you cross a boundary as you drive."
                )
                addTitleDescr("Overlays",
                    "Place any downloaded map over any other map.  Adjust the trasparency of the map that is on top.")
                addTitleDescr("Import trails and locations from Google Earth",
                    "Use Google Earth satellite imagery to determine the route to get a target location.  Export this data from Google Earth and import into the phone app.")
                addTitleDescr(
                    "Import data from other sources",
                    "Use QGIS to convert any vector (ie. raw) map data to a geojson file and import into the app. Also use QGIS to convert any raster map or image to an mbtiles file and import into the app."
                )
            }
            else if (SKU == SKU_PROFESSIONAL)
            {
                addTitleDescr("Ontario:","")
                addTitleDescr("Map of identified gold resource locations",
                "Interactive color-coded, symbolized map of locations where gold has been detected or mined.")
                addTitleDescr("Drill holes map",
                    "Interactive color-coded, symbolized map of drill hole locations.")
                addTitleDescr("Mining claims map",
                    "Interactive map showing mining tenure, claims, alienation areas and mining divisions. This is UPDATED daily (at noon), but use the internet-based MLAS system for up-to-the-minute data.")
            }
        }
        if (MainActivity.country == Country.australia) {
            if (SKU == SKU_AUS_GEO_MAPS) {
                addTitleDescr(
                    "Off-line interactive geology maps",
                    "All maps are downloaded to your phone while in your office/home so that NO INTERNET IS REQUIRED IN THE FIELD. The downloaded maps are interactive, that is, when you tap on the geology map a pop-up shows brief details about the underlying rock unit, and then by tapping the pop-up, full details about the rock unit are shown."
                )
                addPhoto("android_download")
                addTitleDescr(
                    "Simplified geology maps for all of Australia",
                    "Interactive 1:1 million geology maps include terrain (showing the structure of the geology), roads, rivers, towns, geographic places, bush-walking tracks, national parks, forestry, indigenous reserves"
                )
                addPhoto("android_simple")
                addTitleDescr(
                    "Detailed geology maps for most of Australia",
                    "Interactive detailed geology maps for all states except NT. Includes terrain, roads, rivers, towns, geographic places, bush-walking tracks. WA-1:500K, SA-1:100K, QLD-1:100K/1:250K, NSW-1:10K-1:250K, VIC-1:50/1:250K, TAS-1:25K/1:250K"
                )
                addPhoto("android_detailed1")
                addPhoto("android_detailed2")
                addTitleDescr(
                    "Resources overlays for all of Australia",
                    "Depending on the state, this includes locations for metals, minerals, gems, building stone, quarries.  The points are colour-coded to indicate the category of the resource."
                )
                addPhoto("android_resources1")
                addPhoto("android_resources2")
                addTitleDescr(
                    "Coloured and shaded aero-magnetics imagery ",
                    "Download colour-coded aero-magnetic images for each of the states, and overlay these as transparencies above geology maps. The transparency value is fully adjustable via a slider near the bottom of the screen."
                )
                addPhoto("android_overlay1")
                addPhoto("android_overlay2")
                addTitleDescr(
                    "Listen carefully ..",
                    "Australian Geology Travel Maps will tell you when the geology changes as you drive or walk. This very effectively familiarises you with the geology at a new location as you drive or walk around. We strongly suggest that you try this out in the field during your trial."
                )
                addPhoto("android_talking")
                addTitleDescr(
                    "Record your trails and locations",
                    "You can record your own trail using the GPS of your phone, and enter notes for specific locations (no mobile reception required). This data can be exported and viewed in Google Earth or your GIS."
                )
                addPhoto("android_trail")
                addTitleDescr(
                    "Import your own maps",
                    "You can import any MBTiles map, for example created with Tilemill or Maptiler. See the User Guide for details."
                )
                addPhoto("android_import1")
                addPhoto("android_import2")
            } else if (SKU == SKU_WA_TENEMENTS) {
                addTitleDescr(
                    "Live & pending tenements for WA - updated daily",
                    "Essential data for prospectors in Western Australia because it is illegal to prospect in LIVE tenements without the tenement holder's permission. Heavy fines apply. Live tenements are GREEN, pending are BLUE, the same as the TENGRAPH system. This downloadable map is regenerated daily, immediately following daily DMIRS updates. Of course, you need to re-download this map whenever you need the latest data on your phone."
                )
                addTitleDescr(
                    "ALWAYS know if you are on a LIVE tenement",
                    "Tap on a tenement to show detailed information about it. When there are overlapping tenements, the LIVE tenements are always on top, so if there are ANY live tenements covering a location, the popup will display '[LIVE]' when you tap on the location."
                )
                addTitleDescr(
                    "WA gold deposits - interactive - updated monthly",
                    "Operating, proposed and old gold mines, prospects, occurrences, etc."
                )
                addTitleDescr(
                    "WA mineral exploration holes - interactive",
                    "Over 2 million historical mineral exploration drill holes."
                )
                addTitleDescr(
                    "Display your list of WA live/pending tenements",
                    "Within the app menu, choose 'Display selected WA leases' and specify which tenements you wish to be displayed in a new data layer."
                )
                addTitleDescr(
                    "WA 1:250k topographic maps",
                    "Download mosaics of 1:250K topgraphic maps."
                )
                addTitleDescr(
                    "Graticular blocks for WA",
                    "Use the WA graticular blocks as an overlay to 1) determine which blocks to specify in your 40E permit application and 2) to ensure that you are within your 40E permit area when you are in the field. This map also shows 1:250k and 1:100k map sheet areas with names."
                )
            } else if (SKU == SKU_GOLDQLD) {
                addTitleDescr(
                    "Interactive map of Queensland gold locations, with mining tenements - updated monthly",
                    "Symbols/colours distinguish operating mines, old mines, active prospects, alluvial gold, targeted gold, and gold found but not the primary metal."
                )
            } else if (SKU == SKU_GOLDNSW) {
                addTitleDescr(
                    "Interactive map of NSW gold locations, with tenements - updated monthly",
                    "Symbols/colours distinguish operating mines, alluvial gold, targeted gold, and gold found but not the primary metal."
                )
            } else if (SKU == SKU_GOLDVIC) {
                addTitleDescr(
                    "Interactive map of Victoria gold locations, with tenements - updated monthly",
                    "Symbols/colours distinguish alluvial gold, targeted gold, and gold found but not the primary metal."
                )
            }
        }
        // Always added last, after whichever branch matched.
        addTitleDescr(
            "One license covers all your Android devices",
            "With the one subscription, you can view this data on your Android tablet, in addition to your phone. The larger viewing area of the tablet is useful when having a general look-around.\n"
        )

    }

    /**
     * The heading is blanked right after the flow is launched; only the detail callback in this
     * class writes it again.
     */
    fun onSubscribe(view: View) {
        Timber.v("onSubscribe()")
        subscribe()
        updateTopTitle("")
    }

    /**
     * Opens the Play subscription-management page through any app that handles VIEW intents;
     * String.format with no arguments returns the string unchanged.
     */
    fun onManageSub(view: View) {
        Timber.v("onManageSub()")
        val purchaseUrlString = String.format(
            "https://play.google.com/store/account/subscriptions")
        startActivity(
            Intent(Intent.ACTION_VIEW,
                Uri.parse(purchaseUrlString))
        )
    }

    /**
     * Ends the billing connection when the activity goes away; the client reference is kept but
     * not reused.
     */
    public override fun onDestroy() {
        Timber.v("onDestroy()")
        super.onDestroy()
        mBillingClient?.endConnection()
    }

    /**
     * Logs at error level and shows the same "Error: " text in a dialog.
     */
    internal fun complain(message: String) {
        Timber.e("Error: " + message)
        alert("Error: " + message)
    }

    /**
     * The OK button has a null listener, so pressing it only dismisses the dialog; this needs a
     * live activity, since the builder is bound to it.
     */
    internal fun alert(message: String) {
        val bld = AlertDialog.Builder(this)
        bld.setMessage(message)
        bld.setNeutralButton("OK", null)
        Timber.d("Showing alert dialog: $message")
        bld.create().show()
    }
}
