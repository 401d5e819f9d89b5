package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A paywall tab.
 */
@Serializable
data class PaywallTab(
    val id: String = "",
    val label: String = "",
    val badge: String? = null,
    val productIds: List<String> = emptyList(),
)
