/*
 * Models a paywall button with main text and optional microtext, overriding PaywallNode's id,
 * style, visibility rule, animation, tap action and haptic.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a button whose input omits any
 * of these fields.
 */
@Serializable
data class PaywallButtonNode(
    override val id: String = "",
    val text: String = "",
    val microtext: String? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null
) : PaywallNode()
