/*
 * Describes a paywall node for choosing among product ids, with a layout, a default product and a
 * nested item template node.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON without a key decodes to an empty id or null instead of
 * failing.
 */
@Serializable
data class PaywallProductSelectorNode(
    override val id: String = "",
    val productIds: List<String>? = null,
    val layout: String? = null,
    val defaultProductId: String? = null,
    @Serializable(with = PaywallNodeSerializer::class)
    val itemTemplate: PaywallNode? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
