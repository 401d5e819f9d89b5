/*
 * Serializable value pairing a virtual currency's code and name with a fractional balance.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class VirtualCurrencyBalance(
    val code: String,
    val name: String,
    val balance: Double
)
