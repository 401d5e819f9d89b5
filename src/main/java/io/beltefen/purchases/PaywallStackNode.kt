/*
 * Describes a serializable layout container that places child nodes along a direction, with
 * optional alignment, spacing, wrapping and scrolling; each child is decoded through
 * PaywallNodeSerializer.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing fields still decode: direction becomes vertical and
 * children an empty list.
 */
@Serializable
public data class PaywallStackNode(
    override val id: String = "",
    val direction: String = "vertical",
    val mainAlign: String? = null,
    val crossAlign: String? = null,
    val spacing: Double? = null,
    val wrap: Boolean? = null,
    val scroll: PaywallScroll? = null,
    val children: List<@Serializable(with = PaywallNodeSerializer::class) PaywallNode> = emptyList(),
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
