/*
 * Passes its arguments unchanged to reloadCustomerCenter, which refreshes the loaded data, error
 * and loading state for the offer flow.
 */
package io.beltefen.purchases

import androidx.compose.runtime.MutableState

internal suspend fun reloadCustomerCenterData(
    purchases: Purchases?,
    appUserId: String,
    loadErrorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    dataState: MutableState<CustomerCenterData?>
) {
    reloadCustomerCenter(purchases, appUserId, loadErrorState, loadingState, dataState)
}
