/*
 * Serializable paywall header text; title and subtitle each default to null independently.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTranslationHeader(
    val title: String? = null,
    val subtitle: String? = null,
)
