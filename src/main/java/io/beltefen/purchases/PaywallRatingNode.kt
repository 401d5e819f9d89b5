package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A rating display node.
 */
@Serializable
data class PaywallRatingNode(
    override val id: String = "",
    val value: Double = 0.0,
    val max: Int? = null,
    val label: String? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null
) : PaywallNode()
