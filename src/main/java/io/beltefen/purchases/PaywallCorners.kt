/*
 * Holds radii for four corners, given as one shared value or per-corner values, with accessors
 * that resolve each corner to a concrete Double.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Per-corner radius values. [PaywallCornersSerializer] accepts either a single
 * number, stored as [all], or a per-corner object with the four explicit corners.
 *
 * The resolving accessors prefer a per-corner value, then [all], then `0`.
 */
@Serializable(with = PaywallCornersSerializer::class)
data class PaywallCorners(
    val all: Double? = null,
    val topLeft: Double? = null,
    val topRight: Double? = null,
    val bottomRight: Double? = null,
    val bottomLeft: Double? = null,
) {
    /**
     * For example, PaywallCorners(all = 8.0, topLeft = 2.0) gives topLeft() 2.0 and topRight()
     * 8.0, and with every field null each accessor returns 0.0.
     */
    fun topLeft(): Double = topLeft ?: all ?: 0.0
    fun topRight(): Double = topRight ?: all ?: 0.0
    fun bottomRight(): Double = bottomRight ?: all ?: 0.0
    fun bottomLeft(): Double = bottomLeft ?: all ?: 0.0
}
