package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Visibility flags for optional paywall UI sections.
 * Null flags are left out when serialized, unless defaults are encoded.
 */
@Serializable
data class PaywallVisibility(
    val features: Boolean? = null,
    val products: Boolean? = null,
    val footer: Boolean? = null,
    val subtitle: Boolean? = null,
    val closeButton: Boolean? = null,
    val socialProof: Boolean? = null,
)
