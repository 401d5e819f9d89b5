/*
 * Serializable web checkout session: its id and the url that opens the checkout.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class CheckoutSession(
    val id: String,
    val url: String,
)
