package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A deep-link entry in the Customer Center.
 */
@Serializable
data class CustomerCenterDeepLink(
    val label: String = "",
    val url: String = "",
    val type: String? = null,
    val icon: String? = null,
)
