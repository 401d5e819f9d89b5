/*
 * Holds optional per-side edge values and reads them through the custom PaywallEdgesSerializer
 * instead of a generated serializer.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** Per-side edge values; an unset side falls back to [all], then to 0. */
@Serializable(with = PaywallEdgesSerializer::class)
data class PaywallEdges(
    val all: Double? = null,
    val top: Double? = null,
    val right: Double? = null,
    val bottom: Double? = null,
    val left: Double? = null,
) {
    /**
     * With all = 8 and top = 2, top() gives 2 and bottom() gives 8.
     */
    fun top(): Double = top ?: all ?: 0.0
    fun right(): Double = right ?: all ?: 0.0
    fun bottom(): Double = bottom ?: all ?: 0.0
    fun left(): Double = left ?: all ?: 0.0
}
