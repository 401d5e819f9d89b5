/*
 * Bridges the billing client's setup callbacks to a CompletableDeferred so that setup can be
 * awaited. A successful setup completes the deferred with the client that is being set up. A
 * failed setup or an early disconnect completes it with a STORE_ERROR PurchasesError.
 */
package io.beltefen.purchases

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Listener that completes a deferred when billing setup finishes.
 */
internal class BillingSetupListener(
    private val deferred: CompletableDeferred<BillingClient>,
    private val client: BillingClient,
) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            deferred.complete(client)
        } else {
            // A blank debug message is replaced by a generic text, so the error message is never
            // empty.
            deferred.completeExceptionally(
                PurchasesError(
                    billingResult.debugMessage.ifBlank { "Billing setup failed" },
                    PurchaseErrorCode.STORE_ERROR,
                )
            )
        }
    }

    override fun onBillingServiceDisconnected() {
        // A disconnect that arrives after setup has already settled the deferred is ignored.
        if (!deferred.isCompleted) {
            deferred.completeExceptionally(
                PurchasesError("Billing service disconnected", PurchaseErrorCode.STORE_ERROR)
            )
        }
    }
}
