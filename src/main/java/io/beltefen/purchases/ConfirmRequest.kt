/*
 * Serializable data holder pairing a user id and store with optional transaction, product,
 * purchase token and provider details.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Only appUserId and store are required; every other field defaults to null when omitted.
 */
@Serializable
internal data class ConfirmRequest(
    val appUserId: String,
    val store: Int,
    val transactionId: String? = null,
    val originalTransactionId: String? = null,
    val productId: String? = null,
    val purchaseToken: String? = null,
    val providerData: Map<String, @Serializable(with = JsonElementAsStringSerializer::class) String>? = null
)
