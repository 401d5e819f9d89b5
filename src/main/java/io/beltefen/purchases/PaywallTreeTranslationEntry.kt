package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * The translated text and URL for one element at one locale.
 */
@Serializable
data class PaywallTreeTranslationEntry(
    val text: String? = null,
    val url: String? = null,
)
