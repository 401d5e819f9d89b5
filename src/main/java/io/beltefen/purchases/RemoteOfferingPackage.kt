/*
 * Serializable offering package with display text, an ordering number and its products.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Absent description, order or products decode to null, zero or an empty list.
 */
@Serializable
data class RemoteOfferingPackage(
    val identifier: String,
    val displayName: String,
    val description: String? = null,
    val displayOrder: Int = 0,
    val products: List<RemoteOfferingProduct> = emptyList(),
)
