/*
 * Holds a star score; count and label default to null when absent.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallRating(
    val stars: Double,
    val count: Int? = null,
    val label: String? = null,
)
