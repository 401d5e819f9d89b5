/*
 * Describes a paywall node tied to one product by productId, plus the style, visibility rule,
 * animation, tap action and haptic shared with other PaywallNode types.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of these
 * keys.
 */
@Serializable
data class PaywallProductNode(
    override val id: String = "", val productId: String = "", override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null, override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null, override val haptic: String? = null,
) : PaywallNode()
