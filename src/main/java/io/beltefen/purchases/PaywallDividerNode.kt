/*
 * Defines a serializable divider node that carries only the shared PaywallNode properties, each
 * defaulted so that serialized input may omit it.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallDividerNode(
    override val id: String = "",
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
