/*
 * Serializable testimonial requiring only a quote; author, avatar URL and rating default to null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTestimonial(
    val quote: String,
    val author: String? = null,
    val avatarUrl: String? = null,
    val rating: Double? = null,
)
