package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Paywall node carrying custom content as inline HTML/CSS or as a URL.
 */
@Serializable
data class PaywallCustomNode(
    override val id: String = "",
    /** Inline HTML. Nullable. */
    val html: String? = null,
    /** Inline CSS. Nullable. */
    val css: String? = null,
    /** Content URL. Nullable. */
    val url: String? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null
) : PaywallNode()
