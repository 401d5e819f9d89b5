/*
 * Serializable data holder pairing a user id and provider type with optional transaction, product,
 * receipt and provider details.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Only appUserId and providerType are required; every other field defaults to null when omitted.
 */
@Serializable
internal data class ConfirmRequest(
    val appUserId: String,
    val providerType: Int,
    val transactionId: String? = null,
    val originalTransactionId: String? = null,
    val productId: String? = null,
    val receipt: String? = null,
    val providerData: Map<String, @Serializable(with = JsonElementAsStringSerializer::class) String>? = null
)
