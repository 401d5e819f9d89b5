/*
 * Serializable description of a store product, whose offer token and billing period stay null when
 * not supplied.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class Product(
    val productId: String,
    val title: String,
    val description: String,
    val price: Double,
    val currency: String,
    val localizedPrice: String,
    val offerToken: String? = null,
    val period: String? = null,
)
