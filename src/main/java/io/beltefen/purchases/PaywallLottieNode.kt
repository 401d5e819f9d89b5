/*
 * Holds one serializable paywall node with a media URL, an optional poster URL and optional loop,
 * autoplay and speed settings, plus the style, visibility, animation, tap and haptic fields every
 * node overrides.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON that omits any field, and the playback
 * options stay null when absent rather than getting a fixed value.
 */
@Serializable
internal data class PaywallLottieNode(
    override val id: String = "",
    val url: String = "",
    val posterUrl: String? = null,
    val loop: Boolean? = null,
    val autoplay: Boolean? = null,
    val speed: Double? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
