package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** Paywall border config. */
@Serializable
data class PaywallBorder(
    val width: Double = 1.0,
    val color: String = "#000000",
    val style: String? = null,
)
