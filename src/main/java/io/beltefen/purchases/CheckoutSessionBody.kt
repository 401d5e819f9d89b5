/*
 * Serializable data holder pairing a user and price with success and cancel URLs.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Only metadata is optional, and it defaults to null when omitted.
 */
@Serializable
internal data class CheckoutSessionBody(
    val appUserId: String,
    val priceId: String,
    val successUrl: String,
    val cancelUrl: String,
    val metadata: Map<String, String>? = null,
)
