/*
 * Groups optional animation settings for each paywall section, plus stagger values for features
 * and products.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any key.
 */
@Serializable
data class PaywallAnimations(
    val header: PaywallAnimation? = null,
    val features: PaywallAnimation? = null,
    val featureStagger: Int? = null,
    val products: PaywallAnimation? = null,
    val productStagger: Int? = null,
    val cta: PaywallAnimation? = null,
    val footer: PaywallAnimation? = null,
)
