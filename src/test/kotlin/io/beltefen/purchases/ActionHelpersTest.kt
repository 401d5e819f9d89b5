package io.beltefen.purchases

import androidx.compose.runtime.mutableStateOf
import com.android.billingclient.api.BillingClient
import io.beltefen.purchases.standin.BackendStandIn
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Customer Center and paywall action helpers through a configured Purchases. */
@RunWith(RobolectricTestRunner::class)
class ActionHelpersTest {
    private val backend = BackendStandIn().start()
    private val purchases = configure(backend.baseUrl)
    /**
     * ServerSocket(0) binds a free port and use closes it at once, so nothing listens there and
     * every call through offline fails at the network level.
     */
    private val offline = configure("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
    /**
     * Translator stub that ignores the key and returns the fallback, so the dialog texts asserted
     * below are the fallbacks the helpers pass.
     */
    private val t = { _: String, fallback: String -> fallback }
    private val dialog = mutableStateOf<Pair<String, String>?>(null)
    /**
     * Non-null, non-empty seeds for the states below, so a test can see reload clear loadError and
     * a finished acceptance reset busy, pendingCancel and surveyReason to null and surveyComment
     * to empty.
     */
    private val loadError = mutableStateOf<String?>("old error")
    private val loading = mutableStateOf(false)
    private val data = mutableStateOf<CustomerCenterData?>(null)
    private val busy = mutableStateOf<String?>("sub")
    private val pendingCancel = mutableStateOf<Pair<CustomerCenterSubscription, String>?>(CustomerCenterSubscription("sub") to "reason")
    private val surveyReason = mutableStateOf<String?>("too_expensive")
    private val surveyComment = mutableStateOf("pricey")

    @After
    fun stop() {
        backend.close()
        // Replaces the TestStore so owned purchases set by a test do not reach the next one.
        BillingClient.store = BillingClient.Store()
    }

    /**
     * After restoring an acknowledged owned purchase, the Customer Center is expected to list
     * exactly one subscription; single() fails the test otherwise.
     */
    private fun subscription(): CustomerCenterSubscription = runBlocking {
        BillingClient.store = TestStore(owned = listOf(purchased("token-1", acknowledged = true)))
        purchases.restore()
        purchases.getCustomerCenter().subscriptions.single()
    }

    private suspend fun accept(via: Purchases, sub: CustomerCenterSubscription, offerId: String = "stay20") = acceptCustomerCenterOffer(
        via, sub, CustomerCenterOffer(offerId), purchases.appUserId, t, dialog, purchases.appUserId,
        loadError, loading, data, busy, pendingCancel, surveyReason, surveyComment,
    )

    private fun assertFlowReset() {
        assertEquals(listOf(null, null, null, ""), listOf(busy.value, pendingCancel.value, surveyReason.value, surveyComment.value))
    }

    @Test
    fun reloadFillsTheDataOrTheErrorAndClearsLoading() = runBlocking {
        reloadCustomerCenterData(purchases, purchases.appUserId, loadError, loading, data)
        assertEquals(purchases.appUserId, data.value!!.appUserId)
        assertNull(loadError.value)
        assertFalse(loading.value)
        // The offline load fails, so the failure's message lands in loadError, and loading is
        // still cleared by the finally step.
        reloadCustomerCenterData(offline, "user", loadError, loading, data)
        assertTrue(loadError.value!!.isNotEmpty())
        assertFalse(loading.value)
    }

    @Test
    fun acceptingAnOfferSetsItsDialogReloadsAndResetsTheCancelFlow() = runBlocking {
        val sub = subscription()
        accept(purchases, sub)
        assertEquals("Offer applied", dialog.value!!.first)
        assertEquals(sub.id, data.value!!.subscriptions.single().id)
        assertFlowReset()

        // busy is set again because the first accept cleared it; accepting the same offer a second
        // time is refused and reported in the dialog.
        busy.value = "sub"
        accept(purchases, sub)
        assertEquals("Offer unavailable" to "An offer was already applied to this subscription", dialog.value)
        assertFlowReset()

        surveyComment.value = "again"
        // The offline request fails with a dialog of its own, and the cancel flow is reset all the
        // same.
        accept(offline, sub)
        assertEquals("Could not apply offer", dialog.value!!.first)
        assertFlowReset()
    }

    @Test
    fun refundRequestsTheRefundAndSetsItsDialog() = runBlocking {
        val sub = subscription()
        refundCustomerCenterSubscription(purchases, sub, purchases.appUserId, t, dialog)
        assertEquals("Refund requested" to "Your refund request has been submitted.", dialog.value)
        assertEquals("refunded", purchases.getCustomerCenter().subscriptions.single().status)
    }

    @Test
    fun exposureRecordersAndRestoreNeverThrow() = runBlocking {
        recordPurchasedExposure(purchases, "main")
        recordDismissedExposure(purchases, "main")
        recordNamedExposure(purchases, "main", "closed_early")
        recordNamedExposure(null, "main", "ignored")
        assertEquals(listOf("\"purchased\"", "\"dismissed\"", "\"closed_early\""), backend.exposures.map { it["outcome"].toString() })
        // Restoring this purchase and recording an exposure offline only have to return without
        // throwing; nothing is asserted about them.
        BillingClient.store = TestStore(owned = listOf(purchased("token-1", "retired_a")))
        restorePurchases(purchases)
        recordPurchasedExposure(offline, "main")
    }
}
