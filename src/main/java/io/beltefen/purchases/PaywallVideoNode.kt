/*
 * Declares a serializable video node for the paywall tree, carrying a video url, an optional
 * poster and playback flags alongside the shared node fields.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts absent fields, and the optional flags stay
 * null when not given.
 */
@Serializable
data class PaywallVideoNode(
    override val id: String = "",
    val url: String = "",
    val posterUrl: String? = null,
    val loop: Boolean? = null,
    val muted: Boolean? = null,
    val contentMode: String? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
