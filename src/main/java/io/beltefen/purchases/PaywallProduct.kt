/*
 * Describes one paywall product as a serializable record; every property has a default, so input
 * missing any key still decodes.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Nullable properties decode to null when their key is absent, so callers must handle each one
 * being unset.
 */
@Serializable
data class PaywallProduct(
    val identifier: String = "",
    val label: String = "",
    val sublabel: String? = null,
    val badge: String? = null,
    val highlight: Boolean = false,
    val visibility: PaywallProductVisibility? = null,
    val featureMatches: Map<String, Boolean>? = null,
    val trialDays: Int? = null,
    val price: String? = null,
)
