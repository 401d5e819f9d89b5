/*
 * Serializable record of one subscription: its status, expiry, renewal flag, price text and
 * attached actions.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so decoding accepts input without those keys; expiresAt and
 * priceText then stay null.
 */
@Serializable
data class CustomerCenterSubscription(
    val id: String,
    val provider: String = "",
    val productId: String = "",
    val displayName: String = "",
    val status: String = "",
    val expiresAt: String? = null,
    val willRenew: Boolean = false,
    val priceText: String? = null,
    val actions: List<CustomerCenterAction> = emptyList(),
)
