package io.beltefen.purchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.robolectric.RuntimeEnvironment

/** No background prefetch or prewarm, so only the calls a test makes reach the backend. */
internal val quietSpeed = PaywallSpeedConfig(prefetchOnConfigure = false, prefetchOnForeground = false, prewarmAssets = false)

internal fun configure(baseUrl: String, appUserId: String? = null, speedConfig: PaywallSpeedConfig = quietSpeed) =
    Purchases.configure(RuntimeEnvironment.getApplication(), "test-key", appUserId, baseUrl, speedConfig)

internal fun purchased(token: String, productId: String = "premium_monthly", acknowledged: Boolean = false) =
    Purchase(listOf(productId), token, "GPA.$token", Purchase.PurchaseState.PURCHASED, acknowledged)

/** Test-only Play store that already owns [owned] and acknowledges with [ackResult]. */
internal open class OwningStore(
    val owned: List<Purchase>,
    private val ackResult: BillingResult = BillingResult(),
) : BillingClient.Store() {
    val acknowledged = mutableListOf<String>()

    override fun ownedPurchases(productType: String) = owned

    override fun acknowledge(purchaseToken: String): BillingResult {
        if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) acknowledged += purchaseToken
        return ackResult
    }
}
