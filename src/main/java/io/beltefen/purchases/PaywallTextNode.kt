/*
 * A serializable paywall node that holds a text string and an optional line limit, and overrides
 * the properties shared by paywall nodes.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves any of them
 * out.
 */
@Serializable
data class PaywallTextNode(
    override val id: String = "",
    val text: String = "",
    val maxLines: Int? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
