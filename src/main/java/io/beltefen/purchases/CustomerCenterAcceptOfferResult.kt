/*
 * Serializable result holding an accepted flag and message; absent fields default to false and
 * null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class CustomerCenterAcceptOfferResult(
    val accepted: Boolean = false,
    val message: String? = null,
)
