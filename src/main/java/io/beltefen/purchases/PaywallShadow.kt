/*
 * Holds serializable shadow settings; only radius has a non-null default, 0.0.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallShadow(
    val color: String? = null,
    val radius: Double = 0.0,
    val x: Double? = null,
    val y: Double? = null,
    val opacity: Double? = null,
)
