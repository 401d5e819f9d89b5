/*
 * A serializable paywall node holding only the shared node properties plus an optional unknownType
 * string.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * All properties default, so decoding tolerates missing fields.
 */
@Serializable
data class PaywallNoopNode(
    override val id: String = "",
    val unknownType: String? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
