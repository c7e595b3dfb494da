/*
 * Drives the subscription screen, SubscrSimpleActivity, under Robolectric. It is reached either
 * from the main screen's menu or from an intent that carries an "sku" extra. Each row of the
 * ll_app_features list has a txt_title: row 0 holds the licence status line and the rows after it
 * describe the product. A licence shows in two places that must agree: the Boolean in shared
 * preferences keyed by the SKU string, and MyUtils.isLicensed for a map name.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import solutions.trilobite.geologymapslibrary.AppTestSupport.context
import solutions.trilobite.geologymapslibrary.AppTestSupport.idle
import solutions.trilobite.geologymapslibrary.AppTestSupport.prefs
import solutions.trilobite.geologymapslibrary.AppTestSupport.startMain
import solutions.trilobite.geologymapslibrary.AppTestSupport.startedActivities
import solutions.trilobite.geologymapslibrary.AppTestSupport.view

// The subscriptions screen.
@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    /**
     * The WA tenements SKU is also the preferences key of its licence flag, as the prefs() reads
     * below show.
     */
    private val wa = SubscrSimpleActivity.SKU_WA_TENEMENTS

    /**
     * Each test writes shared preferences or static MainActivity state, so the support state is
     * reset before every test.
     */
    @Before
    fun setUp() = AppTestSupport.reset()

    /**
     * setup() takes the screen through create, start and resume, and idle() runs before any view
     * is read.
     */
    private fun openScreen(intent: Intent): SubscrSimpleActivity {
        val screen = Robolectric.buildActivity(SubscrSimpleActivity::class.java, intent).setup().get()
        idle()
        return screen
    }

    /**
     * The menu path sets the same "sku" extra, as the first test checks on the opened screen's
     * intent.
     */
    private fun screenFor(sku: String) = openScreen(Intent(context, SubscrSimpleActivity::class.java).putExtra("sku", sku))

    /**
     * Returns one title per feature row, in order; a layout with no rows gives an empty list.
     */
    private fun titles(screen: SubscrSimpleActivity): List<String> {
        val features = screen.view<LinearLayout>(R.id.ll_app_features)
        return (0 until features.childCount).map { features.getChildAt(it).findViewById<TextView>(R.id.txt_title).text.toString() }
    }

    private fun subscribeButton(screen: SubscrSimpleActivity) = screen.view<View>(R.id.btnSubscribe)

    @Test
    fun theMenuOpensAnUnpaidSubscriptionAndACancelledPurchaseBuysNothing() {
        val main = startMain().get()
        startedActivities(main)  // the app's own offer at start
        val menu = main.view<Spinner>(R.id.spnMenu)
        // Menu item 1 opens the WA subscription screen, and afterwards the spinner returns to item
        // 0.
        menu.setSelection(1)
        idle()
        assertEquals(0, menu.selectedItemPosition)
        // The offer started at launch was already taken off the queue, so exactly one started
        // activity is left; single() fails otherwise.
        val screen = openScreen(startedActivities(main).single())
        assertEquals(wa, screen.intent.getStringExtra("sku"))
        val titles = titles(screen)
        assertEquals(9, titles.size)
        assertEquals("Live & pending tenements for WA - updated daily", titles[1])
        assertEquals("You require the WA prospector subscription.", titles[0])
        assertEquals(View.VISIBLE, subscribeButton(screen).visibility)

        // No purchase is recorded in this test, so the click ends as a cancelled purchase. The
        // status row is blanked and the WA flag is written as false, which the read's default of
        // true proves.
        subscribeButton(screen).performClick()
        idle()
        assertEquals("", titles(screen)[0])
        assertFalse(prefs().getBoolean(wa, true))
        assertFalse(MyUtils.isLicensed("WA perth topo", context))
    }

    @Test
    fun aPurchaseUnlocksItsMapsAndManageOpensThePlayStore() {
        // Stored as false first, so the screen opens unlicensed and only the purchase can turn the
        // flag to true.
        prefs().edit().putBoolean(wa, false).commit()
        val screen = screenFor(wa)
        assertFalse(MyUtils.isLicensed("WA perth topo", context))

        // Play answers the purchase flow with the purchase made
        BillingClient.recordPurchaseForTest(wa)
        val play = BillingClient.newBuilder(context).setListener { _, _ -> }.build()
        play.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })
        // queryPurchases on the connected client returns the purchase recorded above. Its result
        // and list are passed to onPurchasesUpdated as the purchase flow's answer.
        val answer = play.queryPurchases(BillingClient.SkuType.SUBS)
        screen.onPurchasesUpdated(answer.billingResult, answer.purchasesList)
        idle()
        assertTrue(prefs().getBoolean(wa, false))
        assertTrue(MyUtils.isLicensed("WA perth topo", context))
        assertFalse(MainActivity.appLicensed)  // a map subscription is not the app's

        // Manage starts an ACTION_VIEW on the Play subscriptions page, which is read back from
        // Robolectric's queue of started activities.
        screen.view<View>(R.id.btnManageSub).performClick()
        val manage = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, manage.action)
        assertEquals("https://play.google.com/store/account/subscriptions", manage.dataString)
    }

    @Test
    fun theStatusFollowsTheSavedFlags() {
        // The app licence is off and the VIC gold licence is on, so the two screens below show the
        // unpaid and the owned status.
        prefs().edit().putBoolean(context.getString(R.string.saved_lic_state), false)
            .putBoolean(SubscrSimpleActivity.SKU_GOLDVIC, true).commit()
        val app = screenFor(SubscrSimpleActivity.SKU_AUS_GEO_MAPS)
        assertEquals("You require the 'App' subscription (1-week free trial)", titles(app)[0])
        assertEquals("Off-line interactive geology maps", titles(app)[1])

        val gold = screenFor(SubscrSimpleActivity.SKU_GOLDVIC)
        assertEquals("You have the VIC gold subscription.", titles(gold)[0])
        // INVISIBLE rather than GONE: the owned screen hides Subscribe but keeps its space, and
        // shows Manage instead.
        assertEquals(View.INVISIBLE, subscribeButton(gold).visibility)
        assertEquals(View.VISIBLE, gold.view<View>(R.id.btnManageSub).visibility)
    }
}
