package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Header section content of a paywall.
 *
 * @property title The header title
 * @property subtitle Optional subtitle
 * @property logoUrl Optional logo image URL
 * @property heroImageUrl Optional hero image URL
 * @property heroImageHeight Optional hero image height
 * @property align Optional text alignment
 */
@Serializable
public data class PaywallHeader(
    val title: String = "",
    val subtitle: String? = null,
    val logoUrl: String? = null,
    val heroImageUrl: String? = null,
    val heroImageHeight: Double? = null,
    val align: String? = null,
)
