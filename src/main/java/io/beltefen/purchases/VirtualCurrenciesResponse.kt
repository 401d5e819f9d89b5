/*
 * Serializable wrapper for a balance list, which becomes empty when the field is absent on
 * decoding.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class VirtualCurrenciesResponse(
    val balances: List<VirtualCurrencyBalance> = emptyList(),
)
