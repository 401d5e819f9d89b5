/*
 * Loads the Customer Center data for one user into UI state, with loading and error markers.
 */
package io.beltefen.purchases

import androidx.compose.runtime.MutableState

/**
 * Sets loading, loads the data for [appUserId] into [dataState] and clears loading; a failure's
 * message goes into [loadErrorState] instead of being thrown. A null `purchases` loads nothing.
 */
internal suspend fun reloadCustomerCenter(
    purchases: Purchases?,
    appUserId: String,
    loadErrorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    dataState: MutableState<CustomerCenterData?>
) {
    loadingState.value = true
    loadErrorState.value = null
    try {
        if (purchases != null) dataState.value = purchases.getCustomerCenter(appUserId)
    } catch (e: Exception) {
        loadErrorState.value = e.message ?: e.toString()
    } finally {
        loadingState.value = false
    }
}
