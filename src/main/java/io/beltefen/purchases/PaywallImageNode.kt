/*
 * Models a paywall image element with its URLs and display options, plus the common node
 * properties it overrides from PaywallNode.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so each field is optional when decoding.
 */
@Serializable
data class PaywallImageNode(
    override val id: String = "",
    val url: String = "",
    val posterUrl: String? = null,
    val contentMode: String? = null,
    val alt: String? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
