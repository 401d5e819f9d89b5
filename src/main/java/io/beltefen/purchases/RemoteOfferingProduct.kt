/*
 * Serializable pairing of a provider string with a product identifier.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOfferingProduct(
    val provider: String,
    val productId: String,
)
