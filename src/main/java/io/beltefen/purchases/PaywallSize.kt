/*
 * Describes a layout size as one of four kinds, carrying px only for FIXED and percent only for
 * PERCENT.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable(with = PaywallSizeSerializer::class)
data class PaywallSize(
    val kind: Kind,
    val px: Double? = null,
    val percent: Double? = null,
) {
    enum class Kind { FIXED, FILL, HUG, PERCENT }

    companion object {
        /**
         * Shared instances for the value-free kinds, reused by the serializer.
         */
        val FILL = PaywallSize(Kind.FILL)
        val HUG = PaywallSize(Kind.HUG)
        fun fixed(px: Double) = PaywallSize(Kind.FIXED, px = px)
        fun percent(p: Double) = PaywallSize(Kind.PERCENT, percent = p)
    }
}
