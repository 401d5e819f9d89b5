package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A `{ "text": string }` custom-text slot.
 * [text] is optional and null when absent.
 */
@Serializable
data class PaywallTranslationText(
    /** Text for this custom-text slot. */
    val text: String? = null,
)
