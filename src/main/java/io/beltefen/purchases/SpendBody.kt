/*
 * Serializable payload carrying an amount to spend and an optional reason.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class SpendBody(
    val amount: Double,
    val reason: String? = null,
)
