/*
 * Serializable action where only type is required; label defaults to empty, url and newProductId
 * to null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class CustomerCenterAction(
    val type: String,
    val label: String = "",
    val url: String? = null,
    val newProductId: String? = null,
)
