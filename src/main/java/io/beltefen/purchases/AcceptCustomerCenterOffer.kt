/*
 * Accepts a retention offer on a subscription through the purchases client, then shows the outcome
 * as a title and body pair built from t with English fallbacks. On success it refreshes the
 * customer center data. Whatever the outcome, it resets the cancel flow state.
 */
package io.beltefen.purchases

import androidx.compose.runtime.MutableState

internal suspend fun acceptCustomerCenterOffer(
    purchases: Purchases?,
    sub: CustomerCenterSubscription,
    offer: CustomerCenterOffer,
    effectiveUserId: String,
    t: (String, String) -> String,
    dialogState: MutableState<Pair<String, String>?>,
    appUserId: String,
    loadErrorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    dataState: MutableState<CustomerCenterData?>,
    busyIdState: MutableState<String?>,
    pendingCancelState: MutableState<Pair<CustomerCenterSubscription, String>?>,
    surveyReasonState: MutableState<String?>,
    surveyCommentState: MutableState<String>
) {
    try {
        val result = purchases?.ccAcceptOffer(sub.id, offer.id, effectiveUserId)
        // A null result counts as accepted, and that includes the case where purchases is null; a
        // server message, when present, replaces the localized body.
        val ok = result?.accepted ?: true
        dialogState.value = if (ok) {
            t("offerClaimedTitle", "Offer applied") to (result?.message
                ?: t("offerClaimedBody", "Your discount has been applied and your subscription will continue."))
        } else {
            t("offerUnavailableTitle", "Offer unavailable") to (result?.message
                ?: t("offerUnavailableBody", "This offer could not be applied."))
        }
        // Runs only after the accept call returns; if the reload throws, the catch below reports
        // it as a failed offer.
        reloadCustomerCenterData(purchases, appUserId, loadErrorState, loadingState, dataState)
    } catch (e: Exception) {
        dialogState.value = t("offerFailedTitle", "Could not apply offer") to
            (e.message ?: t("genericError", "Please try again."))
    } finally {
        // Cleared on every outcome, so the busy marker, pending cancellation and survey answers
        // never outlive this attempt.
        busyIdState.value = null
        pendingCancelState.value = null
        surveyReasonState.value = null
        surveyCommentState.value = ""
    }
}
