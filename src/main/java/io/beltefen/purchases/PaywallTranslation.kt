/*
 * Serializable holder for a paywall's text, grouped by section; every section defaults to null, so
 * input lacking any key still decodes.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTranslation(
    val header: PaywallTranslationHeader? = null,
    val features: List<PaywallTranslationText>? = null,
    val products: List<PaywallTranslationProduct>? = null,
    val cta: PaywallTranslationCta? = null,
    val footer: PaywallTranslationFooter? = null,
)
