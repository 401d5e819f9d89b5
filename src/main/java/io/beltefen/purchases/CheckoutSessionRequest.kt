package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** Request body for a checkout session. */
@Serializable
internal data class CheckoutSessionRequest(
    val priceId: String,
    val successUrl: String,
    val cancelUrl: String,
    val metadata: Map<String, String>? = null,
)
