/*
 * Holds a paywall timer element as plain data: its timing and display options, plus the style,
 * visibility, animation, tap and haptic settings that PaywallNode subclasses override.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any of
 * these keys.
 */
@Serializable
internal data class PaywallTimerNode(
    override val id: String = "",
    val endsAt: String? = null,
    val durationSec: Long? = null,
    val format: String? = null,
    val hideOnExpiry: Boolean? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
