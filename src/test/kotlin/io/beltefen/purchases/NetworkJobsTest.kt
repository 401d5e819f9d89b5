package io.beltefen.purchases

import com.android.billingclient.api.BillingClient
import io.beltefen.purchases.standin.BackendStandIn
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network calls through a configured Purchases against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    private val backend = BackendStandIn().start()
    private val purchases = configure(backend.baseUrl)

    @After
    fun stop() {
        backend.close()
        BillingClient.store = BillingClient.Store()
    }

    @Test
    fun aNewUserIsNotPremium() = runBlocking {
        val info = purchases.customerInfo()
        assertEquals(purchases.appUserId, info.appUserId)
        assertFalse(purchases.isPremium())
        assertFalse(purchases.checkEntitlement("premium"))
    }

    @Test
    fun entitlementsAreReadAndTheirNumbersMappedAsFetchEntitlementsDocuments() = runBlocking {
        val server = MockWebServer()
        // The raw string begins with a quote, so it expands into the subscription fields shared by
        // both scripted replies.
        val subscription = """"productId":"premium_annual","expiresAt":"2027-01-01T00:00:00Z","willRenew":true"""
        // Three replies in order: numeric status 2 and store 3, then numbers with no mapping, then
        // a non-premium reply that the checkEntitlement call below reads.
        server.enqueue(MockResponse().setBody("""{"isPremium":true,"entitlements":["premium"],"subscription":{"status":2,"store":3,$subscription}}"""))
        server.enqueue(MockResponse().setBody("""{"isPremium":true,"entitlements":["premium"],"subscription":{"status":9,"store":42,$subscription}}"""))
        server.enqueue(MockResponse().setBody("""{"isPremium":false,"entitlements":[]}"""))
        val scripted = configure(server.url("/").toString(), "user-7")
        val info = scripted.customerInfo()
        assertTrue(info.isPremium)
        assertEquals(EntitlementInfo("premium", true, "2027-01-01T00:00:00Z"), info.entitlements["premium"])
        // Status 2 maps to expired and store 3 to google.
        assertEquals("expired" to "google", info.activeSubscription!!.status to info.activeSubscription!!.store)
        val unmapped = scripted.customerInfo().activeSubscription!!
        // Status 9 and store 42 have no mapping and fall back to active and unknown.
        assertEquals("active" to "unknown", unmapped.status to unmapped.store)
        // The third reply has isPremium false and no entitlements, so the check is false.
        assertFalse(scripted.checkEntitlement("premium"))
        // takeRequest gives the first request, so this is the path of the first customerInfo call,
        // built from the explicit id user-7.
        assertEquals("/subscription/entitlements/user-7", server.takeRequest().path)
        server.shutdown()
    }

    @Test
    fun loginAndLogoutChangeTheIdAndFlushCachedPaywallsOnlyWhenItChanges() = runBlocking {
        val anonymous = purchases.appUserId
        purchases.setAttributes(mapOf("source" to "ad"))
        // Caches main under the anonymous id so the login below can be seen flushing it.
        purchases.getPaywall("main")
        assertEquals("user-1", purchases.login("user-1").appUserId)
        assertEquals("user-1", purchases.appUserId)
        assertFalse(purchases.isAnonymous)
        // Attributes set while anonymous are found under the logged-in id.
        assertEquals("ad", backend.attributes("user-1")["source"])
        assertNull(purchases.getCachedPaywall("main"))

        purchases.getPaywall("main")
        // Logging in again with the same id changes nothing, so the cached paywall stays.
        purchases.login("user-1")
        assertNotNull(purchases.getCachedPaywall("main"))

        val afterLogout = purchases.logout()
        assertTrue(purchases.isAnonymous)
        assertNotEquals(anonymous, purchases.appUserId)
        assertEquals(purchases.appUserId, afterLogout.appUserId)
        assertNull(purchases.getCachedPaywall("main"))
        // A new configure without an id picks up the anonymous id created by logout.
        assertEquals(purchases.appUserId, configure(backend.baseUrl).appUserId)
    }

    @Test
    fun checkoutSessionIsBuiltForThePrice() = runBlocking {
        val session = purchases.createCheckoutSession("price_annual", "app://ok", "app://cancel", mapOf("campaign" to "x"))
        assertTrue(session.id.isNotEmpty())
        // The url is the assertion message, so a failure shows what was built.
        assertTrue(session.url, session.url.startsWith(backend.baseUrl) && session.url.endsWith("price=price_annual"))
    }

    @Test
    fun attributesAreStoredUnderTheirKeys() = runBlocking {
        purchases.setAttributes(mapOf("plan" to "trial"))
        purchases.setEmail("ann@example.com")
        purchases.setDisplayName("Ann")
        purchases.setPhoneNumber("+100")
        assertEquals(
            mapOf("plan" to "trial", "\$email" to "ann@example.com", "\$displayName" to "Ann", "\$phoneNumber" to "+100"),
            backend.attributes(purchases.appUserId),
        )
    }

    @Test
    fun pushTokenRegistersADevice() = runBlocking {
        val device = purchases.registerPushToken("token-1")
        assertEquals("token-1" to "android", device.pushToken to device.platform)
        assertTrue(device.id.isNotEmpty())
    }

    @Test
    fun virtualCurrencySpendLowersTheBalanceAndIsRefusedPastIt() = runBlocking {
        assertEquals(listOf(VirtualCurrencyBalance("GEMS", "Gems", 100.0)), purchases.getVirtualCurrencies())
        // 100 minus 30 leaves 70. The next spend of 71 exceeds that and fails with status 400, and
        // the balance stays at 70.
        assertEquals(SpendVirtualCurrencyResult("GEMS", 70.0), purchases.spendVirtualCurrency("GEMS", 30.0, "hint"))
        val refused = failure { purchases.spendVirtualCurrency("GEMS", 71.0) }
        assertEquals("Insufficient GEMS balance: 70.0", refused.message)
        assertEquals(PurchaseErrorCode.VALIDATION_ERROR to 400, refused.code to refused.statusCode)
        assertEquals(70.0, purchases.getVirtualCurrencies().single().balance, 0.0)
    }

    @Test
    fun offeringsCarryTheirPackagesAndEmbeddedPaywall() = runBlocking {
        val offerings = purchases.getOfferings(country = "DE")
        assertEquals("default", offerings.currentOfferingId)
        val offering = offerings.offerings.single()
        assertEquals(listOf("premium_monthly", "premium_annual"), offering.packages.map { it.products.single().productId })
        assertEquals("main", offering.paywall!!.identifier)
    }

    @Test
    fun placementsAreEvaluated() = runBlocking {
        val decision = purchases.evaluatePlacement("onboarding")
        assertTrue(decision.present)
        assertEquals("main", decision.paywallIdentifier)
        assertFalse(purchases.register("settings").present)
    }

    @Test
    fun paywallFetchGivesNullOn404AndAContextBypassesTheCache() = runBlocking {
        // A fetch with a context is not cached, so the cached read is null. The plain fetch that
        // follows returns and caches an equal paywall.
        val winback = purchases.getPaywall("winback", PaywallFetchContext(country = "DE"))!!
        assertEquals("b", winback.experiment!!.variant)
        assertNull(purchases.getCachedPaywall("winback"))
        assertEquals(winback, purchases.getPaywall("winback"))
        assertEquals(winback, purchases.getCachedPaywall("winback"))
        assertNull(purchases.getPaywall("missing"))
    }

    @Test
    fun exposuresAreRecorded() = runBlocking {
        purchases.recordExposure("main", "viewed", "exp-1", "b")
        val exposure = backend.exposures.single()
        assertEquals(listOf("main", purchases.appUserId, "viewed", "exp-1", "b"),
            listOf("identifier", "appUserId", "outcome", "experimentId", "variant").map { exposure[it].toString().trim('"') })
    }

    @Test
    fun bestEffortExposureAndSurveySwallowFailures() = runBlocking {
        // A port freed right after it is picked refuses connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = configure("http://127.0.0.1:$closedPort")
        // recordExposure and ccSurvey return normally offline, while getCustomerCenter throws,
        // which failure captures.
        offline.recordExposure("main", "viewed")
        offline.ccSurvey("too_expensive")
        failure { offline.getCustomerCenter() }
        // Makes the block, and so the test method, return Unit instead of the captured error, as a
        // JUnit test method must.
        Unit
    }

    @Test
    fun customerCenterShowsAndChangesTheUsersSubscriptions() = runBlocking {
        // Restoring an acknowledged owned purchase gives the user one subscription, expected as
        // pending on premium_monthly.
        BillingClient.store = TestStore(owned = listOf(purchased("token-1", acknowledged = true)))
        purchases.restore()
        val sub = purchases.getCustomerCenter().subscriptions.single()
        assertEquals("premium_monthly" to "pending", sub.productId to sub.status)
        assertEquals("stay20", purchases.getCustomerCenter().config.retention!!.offers!!.single().id)
        // Re-reads the single subscription as a status and product pair after each action.
        fun status() = runBlocking { purchases.getCustomerCenter().subscriptions.single().let { it.status to it.productId } }

        purchases.ccCancel(sub.id, CustomerCenterCancelMode.PERIOD_END)
        assertEquals("cancelled" to "premium_monthly", status())
        // Reactivating and then changing plan bring the status back to pending, on the new
        // product.
        purchases.ccReactivate(sub.id)
        purchases.ccChangePlan(sub.id, "premium_annual")
        assertEquals("pending" to "premium_annual", status())
        assertTrue(purchases.ccAcceptOffer(sub.id, "stay20").accepted)
        // A second accept of the same offer is not accepted and carries a message.
        val again = purchases.ccAcceptOffer(sub.id, "stay20")
        assertFalse(again.accepted)
        assertNotNull(again.message)
        purchases.ccRefund(sub.id, purchases.appUserId)
        assertEquals("refunded" to "premium_annual", status())
        purchases.ccSurvey("too_expensive", "pricey", sub.id)
        // Survey fields are JSON elements, so toString keeps the quotes.
        assertEquals("\"too_expensive\"", backend.surveys.single()["reason"].toString())
    }
}
