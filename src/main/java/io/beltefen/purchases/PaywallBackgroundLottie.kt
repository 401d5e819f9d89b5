/*
 * Serializable settings for a paywall's Lottie background; only url is required.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Optional fields missing from the input decode to null instead of failing.
 */
@Serializable
data class PaywallBackgroundLottie(
    val url: String,
    val posterUrl: String? = null,
    val autoplay: Boolean? = null,
    val loop: Boolean? = null,
    val speed: Double? = null,
    val overlay: String? = null,
)
