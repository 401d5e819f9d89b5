/*
 * Adapts a purchases-query callback to a suspended continuation. An OK response resumes it with
 * only the completed purchases, and any other response resumes it with a STORE_ERROR
 * PurchasesError.
 */
package io.beltefen.purchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Listener that resumes a continuation with the purchased items when the query completes.
 */
internal class QueryPurchasesListener(
    private val cont: Continuation<List<Purchase>>,
) : PurchasesResponseListener {

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // Pending and unspecified purchases are dropped, so the result can be empty even when
            // the store returned items.
            cont.resume(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
        } else {
            // The raw response code goes both into the message and into statusCode.
            cont.resumeWithException(
                PurchasesError(
                    "Failed to query purchases: ${result.responseCode} ${result.debugMessage}",
                    PurchaseErrorCode.STORE_ERROR,
                    result.responseCode,
                )
            )
        }
    }
}
