/*
 * Drives the purchase, restore and manage-subscriptions flows of the configured purchases client
 * against a scripted BillingClient.store and a local BackendStandIn that records confirm and
 * restore request bodies. Each test installs a TestStore, or a subclass of one, to script setup,
 * the launch result, purchase updates and acknowledgement. It then checks the error code, the
 * recorded backend bodies, the acknowledged tokens and that openConnections is back to zero. stop
 * closes the backend and puts back a fresh store after every test, so no test inherits another's
 * script.
 */
package io.beltefen.purchases

import android.app.Activity
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import io.beltefen.purchases.standin.BackendStandIn
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Manage subscriptions, restore and purchase through the billing and backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    /**
     * A new backend starts for each test instance; its baseUrl feeds configure below.
     */
    private val backend = BackendStandIn().start()
    /**
     * Collects the product ids passed to onError. The list is synchronized so it can be appended
     * from whatever thread reports the error.
     */
    private val errors: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val purchases = configure(backend.baseUrl, speedConfig = quietSpeed.copy(onError = { id, _ -> errors += id }))
    private val monthly = ProductDetails("premium_monthly")
    private val activity = Activity()

    @After
    fun stop() {
        backend.close()
        // Puts back a fresh default store so the next test starts from the shipped behavior.
        BillingClient.store = BillingClient.Store()
    }

    /**
     * The 5 s timeout makes a billing flow that never completes fail the test instead of hanging
     * it.
     */
    private suspend fun buy(details: ProductDetails = monthly) = withTimeout(5_000) { purchases.purchase(details, "offer-1") { activity } }

    /**
     * Bodies hold JSON values whose string form keeps the quotes, so they are trimmed.
     */
    private fun tokens(bodies: List<Map<String, Any?>>) = bodies.map { it["purchaseToken"].toString().trim('"') }

    @Test
    fun theStoreAsShippedAnswersUnpaid() = runBlocking {
        val restored = purchases.restore()
        assertFalse(restored.isPremium)
        assertEquals(purchases.appUserId, restored.appUserId)
        assertEquals(PurchaseErrorCode.USER_CANCELLED, failure { buy() }.code)
        assertTrue(backend.confirms.isEmpty() && backend.restores.isEmpty())
    }

    @Test
    fun aFailedSetupOrADisconnectDuringSetupIsAStoreError() {
        BillingClient.store = object : BillingClient.Store() {
            // Setup reports a failing result, which surfaces as STORE_ERROR carrying the result's
            // debug message.
            override fun connect(listener: BillingClientStateListener) =
                listener.onBillingSetupFinished(BillingResult(3, "Billing unavailable"))
        }
        val failed = failure { purchases.restore() }
        assertEquals(PurchaseErrorCode.STORE_ERROR to "Billing unavailable", failed.code to failed.message)
        BillingClient.store = object : BillingClient.Store() {
            // A disconnect before setup finishes is also a store error.
            override fun connect(listener: BillingClientStateListener) = listener.onBillingServiceDisconnected()
        }
        assertEquals(PurchaseErrorCode.STORE_ERROR, failure { buy() }.code)
    }

    @Test
    fun purchaseValidatesAcknowledgesAndEndsTheConnection() = runBlocking {
        val store = TestStore(sold = listOf(purchased("token-1")))
        BillingClient.store = store
        assertEquals(purchases.appUserId, buy().appUserId)
        val confirm = backend.confirms.single()
        // The confirm body carries the token, the product id, the purchase's order id, a store
        // value and the app user id.
        assertEquals(
            listOf("token-1", "premium_monthly", "GPA.token-1", "3", purchases.appUserId),
            listOf("purchaseToken", "productId", "transactionId", "store", "appUserId").map { confirm[it].toString().trim('"') },
        )
        assertEquals(listOf("token-1"), store.acknowledged)
        // The billing connection is closed once the purchase finishes.
        assertEquals(0, store.openConnections)
    }

    @Test
    fun aSecondConcurrentPurchaseWaitsForTheFirst() = runBlocking {
        // Captures the listener from each launch so the test decides when each purchase sheet
        // completes.
        val sheets = LinkedBlockingQueue<PurchasesUpdatedListener>()
        BillingClient.store = object : TestStore() {
            override fun launch(params: BillingFlowParams, updates: PurchasesUpdatedListener): BillingResult {
                sheets.put(updates)
                // A successful launch with no updates leaves the purchase waiting on its sheet.
                return BillingResult()
            }
        }
        val first = async(Dispatchers.IO) { buy() }
        val firstSheet = sheets.poll(5, TimeUnit.SECONDS)!!
        val second = async(Dispatchers.IO) { buy(ProductDetails("premium_annual")) }
        // While the first sheet is open, the second purchase must not reach launch, so purchases
        // run one after another.
        assertNull(sheets.poll(300, TimeUnit.MILLISECONDS))
        firstSheet.onPurchasesUpdated(BillingResult(), listOf(purchased("token-1")))
        first.await()
        // The second launch happens only after the first purchase has completed.
        sheets.poll(5, TimeUnit.SECONDS)!!.onPurchasesUpdated(BillingResult(), listOf(purchased("token-2", "premium_annual")))
        second.await()
        assertEquals(listOf("token-1", "token-2"), tokens(backend.confirms))
    }

    @Test
    fun billingOutcomesMapToTheirErrorCodesAndValidateNothing() {
        // The state argument makes this purchase pending, which must map to PAYMENT_PENDING.
        val pending = Purchase(listOf("premium_monthly"), "token-p", null, 2, false)
        val outcomes = listOf(
            TestStore(outcome = BillingResult(BillingResponseCode.USER_CANCELED)) to PurchaseErrorCode.USER_CANCELLED,
            TestStore(outcome = BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)) to PurchaseErrorCode.ALREADY_OWNED,
            TestStore(sold = listOf(pending)) to PurchaseErrorCode.PAYMENT_PENDING,
            TestStore(outcome = BillingResult(6, "Internal error")) to PurchaseErrorCode.STORE_ERROR,
            object : TestStore() {
                // Here launch itself fails, not the purchase update.
                override fun launch(params: BillingFlowParams, updates: PurchasesUpdatedListener) = BillingResult(5, "Bad offer")
            } to PurchaseErrorCode.STORE_ERROR,
        )
        for ((store, code) in outcomes) {
            BillingClient.store = store
            assertEquals(code, failure { buy() }.code)
            // The connection is closed even when the purchase fails.
            assertEquals(0, store.openConnections)
        }
        // No failed outcome sends anything to the backend.
        assertTrue(backend.confirms.isEmpty())
    }

    @Test
    fun anAcknowledgementFailureGoesToOnErrorAndDoesNotFailThePurchase() = runBlocking {
        // Acknowledgement fails with a debug message, but the purchase still returns. Only the
        // product id is reported to onError.
        BillingClient.store = TestStore(sold = listOf(purchased("token-1")), ackResult = BillingResult(6, "Ack failed"))
        assertEquals(purchases.appUserId, buy().appUserId)
        assertEquals(listOf("premium_monthly"), errors.toList())
    }

    @Test
    fun restoreRelinksAndAcknowledgesEachPurchasedSubscription() = runBlocking {
        val pending = Purchase(listOf("premium_annual"), "token-p", null, 2, false)
        // One unacknowledged purchase, one already acknowledged, and one pending.
        val store = TestStore(owned = listOf(purchased("token-1"), purchased("token-2", "premium_annual", acknowledged = true), pending))
        BillingClient.store = store
        assertEquals(purchases.appUserId, purchases.restore().appUserId)
        // Each purchased subscription is sent to the backend and the pending one is skipped.
        assertEquals(listOf("token-1", "token-2"), tokens(backend.restores))
        // Only the unacknowledged token is acknowledged.
        assertEquals(listOf("token-1"), store.acknowledged)
        // The customer center then lists both relinked subscriptions.
        assertEquals(listOf("premium_monthly", "premium_annual"), purchases.getCustomerCenter().subscriptions.map { it.productId })
        assertEquals(0, store.openConnections)
    }

    @Test
    fun restoreReturnsOnOneSuccessAndRethrowsTheLastErrorWhenAllFail() = runBlocking {
        // retired_a fails on the backend but token-2 succeeds, and one success is enough.
        BillingClient.store = TestStore(owned = listOf(purchased("token-1", "retired_a"), purchased("token-2")))
        assertEquals(purchases.appUserId, purchases.restore().appUserId)
        BillingClient.store = TestStore(owned = listOf(purchased("token-3", "retired_a"), purchased("token-4", "retired_b")))
        // When every purchase fails, the last error is rethrown.
        assertEquals("Unknown product retired_b", failure { purchases.restore() }.message)
    }

    @Test
    fun manageSubscriptionsOpensTheStorePage() {
        val app = RuntimeEnvironment.getApplication()
        // The product id is URL-encoded, with the space becoming %20, and the app's package name
        // is added.
        purchases.manageSubscriptions(app, "premium monthly")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // NEW_TASK is required because the activity is started from an application context, not an
        // activity.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(
            "https://play.google.com/store/account/subscriptions?sku=premium%20monthly&package=${app.packageName}",
            intent.dataString,
        )
        purchases.manageSubscriptions(app)
        // Without a product id, the subscriptions page opens with no query.
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(app).nextStartedActivity.dataString)
    }
}
