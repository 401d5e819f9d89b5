/*
 * Holds one paywall page as plain data, with every part optional so a partial page description
 * still fits.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that lacks any key.
 */
@Serializable
data class PaywallPage(
    val id: String = "",
    val name: String? = null,
    val header: PaywallHeader? = null,
    val features: List<PaywallFeature>? = null,
    val products: List<PaywallProduct>? = null,
    val cta: PaywallCta? = null,
    val visibility: PaywallVisibility? = null,
    val themeOverride: PaywallThemeOverride? = null,
)
