package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Animation configuration.
 *
 * @property type Animation type, "fade" by default
 * @property delay Delay before the animation starts
 * @property duration Animation duration
 */
@Serializable
data class PaywallAnimation(
    val type: String = "fade",
    val delay: Int? = null,
    val duration: Int? = null,
)
