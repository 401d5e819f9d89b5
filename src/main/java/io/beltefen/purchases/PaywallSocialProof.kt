/*
 * Groups an optional rating, testimonials and user-count text as paywall social proof, each null
 * when absent.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * The null defaults let kotlinx.serialization decode input that omits any of these fields.
 */
@Serializable
public data class PaywallSocialProof(
    public val rating: PaywallRating? = null,
    public val testimonials: List<PaywallTestimonial>? = null,
    public val userCountText: String? = null,
)
