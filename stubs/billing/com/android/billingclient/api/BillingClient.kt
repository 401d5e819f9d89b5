/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
 * It holds only the members that the SDK calls. The store behind it answers unpaid: setup connects
 * with OK, the purchase query finds nothing, and a launched billing flow ends with no purchase made.
 * BillingClient.store is the one seam: test code may replace it with a store that delivers purchases.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * The call records nothing, so build() succeeds without it, whereas the real builder
         * throws IllegalArgumentException when pending purchases were not enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(requireNotNull(listener) { "Purchases updated listener must be set" })
    }

    /** The Play store as the client sees it. This one owns nothing and sells nothing. */
    open class Store {
        open fun connect(listener: BillingClientStateListener) =
            listener.onBillingSetupFinished(BillingResult())

        open fun ownedPurchases(productType: String): List<Purchase> = emptyList()

        /** Shows the billing sheet: returns the launch result and hands the outcome to [updates]. */
        open fun launch(params: BillingFlowParams, updates: PurchasesUpdatedListener): BillingResult {
            updates.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "No purchase made"), null)
            return BillingResult()
        }

        open fun acknowledge(purchaseToken: String): BillingResult = BillingResult()

        open fun disconnect() {}
    }

    private var connected = false

    fun startConnection(listener: BillingClientStateListener) {
        // With the default store, setup finishes and the listener hears of it before
        // startConnection returns, whereas the real library reports setup later on the main
        // thread.
        store.connect(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                connected = billingResult.responseCode == BillingResponseCode.OK
                listener.onBillingSetupFinished(billingResult)
            }

            override fun onBillingServiceDisconnected() {
                connected = false
                listener.onBillingServiceDisconnected()
            }
        })
    }

    fun endConnection() {
        if (connected) store.disconnect()
        connected = false
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Calling while not connected throws IllegalStateException in this stub, as do the
        // purchase query and acknowledgement below, whereas the real library returns or delivers a
        // result whose code is SERVICE_DISCONNECTED.
        check(connected) { "Billing client is not connected" }
        return store.launch(params, listener)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        check(connected) { "Billing client is not connected" }
        // The response reaches the listener before queryPurchasesAsync returns, whereas the real
        // library delivers it asynchronously.
        listener.onQueryPurchasesResponse(BillingResult(), store.ownedPurchases(params.productType))
    }

    internal fun acknowledge(params: AcknowledgePurchaseParams): BillingResult {
        check(connected) { "Billing client is not connected" }
        return store.acknowledge(params.purchaseToken)
    }

    companion object {
        @Volatile
        @JvmStatic
        var store: Store = Store()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

/** The billing library's Kotlin extension: acknowledges a purchase and waits for the result. */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = acknowledge(params)

class BillingResult(val responseCode: Int = BillingClient.BillingResponseCode.OK, val debugMessage: String = "")

class ProductDetails(val productId: String)

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val orderId: String?,
    val purchaseState: Int,
    val isAcknowledged: Boolean,
) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(requireNotNull(productDetails), requireNotNull(offerToken))
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<ProductDetailsParams> = emptyList()
        private var accountId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun setObfuscatedAccountId(accountId: String) = apply { this.accountId = accountId }
        fun build() = BillingFlowParams(list.also { require(it.isNotEmpty()) { "No product to buy" } }, accountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType: String? = null
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(requireNotNull(productType))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(requireNotNull(purchaseToken))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}
