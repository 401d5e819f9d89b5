/*
 * Describes a paywall icon element by name, with the common node settings for style, visibility,
 * animation, tap action and haptic.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field: strings become empty
 * and the rest null.
 */
@Serializable
data class PaywallIconNode(
    override val id: String = "",
    val name: String = "",
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
