/*
 * Holds a paywall background image: a required URL with optional overlay, placement, size, blur
 * and opacity settings.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallBackgroundImage(
    val url: String,
    val overlay: String? = null,
    val position: String? = null,
    val size: String? = null,
    val blur: Double? = null,
    val opacity: Double? = null,
)
