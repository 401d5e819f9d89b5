package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Per-product translated texts. Every field is optional and null when absent.
 */
@Serializable
data class PaywallTranslationProduct(
    /** Product card label. */
    val label: String? = null,
    /** Product card sublabel. */
    val sublabel: String? = null,
    /** Product card badge. */
    val badge: String? = null,
)
