/*
 * Serializable entitlement state; expiresAt defaults to null when absent from input.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class EntitlementInfo(
    val identifier: String,
    val isActive: Boolean,
    val expiresAt: String? = null,
)
