package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Paywall background gradient from the color [from] to the color [to] at [angle].
 */
@Serializable
data class PaywallGradient(
    val from: String,
    val to: String,
    val angle: Double = 0.0,
)
