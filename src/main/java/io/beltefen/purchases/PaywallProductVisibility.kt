/*
 * Holds optional conditions on user status, trial use, countries, platforms and days since install
 * for a paywall product.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so serialized input may leave out any of them.
 */
@Serializable
data class PaywallProductVisibility(
    val isNewUser: Boolean? = null,
    val hasUsedTrial: Boolean? = null,
    val countries: List<String>? = null,
    val platforms: List<String>? = null,
    val daysSinceInstallMin: Int? = null,
    val daysSinceInstallMax: Int? = null,
)
