/*
 * Serializable call-to-action settings, where missing fields decode to defaults such as
 * "Continue".
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallCta(
    val text: String = "Continue",
    val shape: String? = null,
    val microtext: String? = null
)
