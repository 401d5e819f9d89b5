/*
 * Describes a paywall node subtype that carries only the shared node properties, each optional
 * through a default value.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * The defaults let serialized input omit any of these properties when decoding.
 */
@Serializable
data class PaywallSpacerNode(
    override val id: String = "",
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
