package io.beltefen.purchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.robolectric.RuntimeEnvironment

/** No background prefetch or prewarm, so only the calls a test makes reach the backend. */
internal val quietSpeed = PaywallSpeedConfig(prefetchOnConfigure = false, prefetchOnForeground = false, prewarmAssets = false)

internal fun configure(baseUrl: String, appUserId: String? = null, speedConfig: PaywallSpeedConfig = quietSpeed) =
    Purchases.configure(RuntimeEnvironment.getApplication(), "test-key", appUserId, baseUrl, speedConfig)

/** The PurchasesError that [block] throws; the test fails when it throws none. */
internal fun failure(block: suspend () -> Unit): PurchasesError = assertThrows(PurchasesError::class.java) { runBlocking { block() } }

internal fun purchased(token: String, productId: String = "premium_monthly", acknowledged: Boolean = false) =
    Purchase(listOf(productId), token, "GPA.$token", Purchase.PurchaseState.PURCHASED, acknowledged)

/**
 * Test-only Play store: owns [owned], answers a billing flow with [outcome] and [sold], and
 * acknowledges with [ackResult]; it counts launches and the connections left open.
 */
internal open class TestStore(
    private val owned: List<Purchase> = emptyList(),
    private val outcome: BillingResult = BillingResult(),
    private val sold: List<Purchase>? = null,
    private val ackResult: BillingResult = BillingResult(),
) : BillingClient.Store() {
    val acknowledged: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile var launches = 0
    @Volatile var openConnections = 0

    override fun connect(listener: BillingClientStateListener) {
        openConnections++
        super.connect(listener)
    }

    override fun disconnect() {
        openConnections--
    }

    override fun ownedPurchases(productType: String) = owned

    override fun launch(params: BillingFlowParams, updates: PurchasesUpdatedListener): BillingResult {
        launches++
        updates.onPurchasesUpdated(outcome, sold)
        return BillingResult()
    }

    override fun acknowledge(purchaseToken: String): BillingResult {
        if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) acknowledged += purchaseToken
        return ackResult
    }
}
