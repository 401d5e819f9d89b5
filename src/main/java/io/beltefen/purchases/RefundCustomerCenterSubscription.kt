/*
 * Requests a refund for one subscription, then sets a confirmation dialog from t with English
 * fallbacks.
 */
package io.beltefen.purchases

import androidx.compose.runtime.MutableState

internal suspend fun refundCustomerCenterSubscription(
    purchases: Purchases?,
    sub: CustomerCenterSubscription,
    effectiveUserId: String,
    t: (String, String) -> String,
    dialogState: MutableState<Pair<String, String>?>
) {
    // Skipped when purchases is null, yet the dialog still shows; if the call throws, the
    // exception propagates and no dialog is set.
    purchases?.ccRefund(sub.id, effectiveUserId)
    dialogState.value = t("refundDoneTitle", "Refund requested") to
        t("refundDoneBody", "Your refund request has been submitted.")
}
