/*
 * Serializable pair of optional strings; absent keys decode as null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTranslationCta(
    val text: String? = null,
    val microtext: String? = null
)
