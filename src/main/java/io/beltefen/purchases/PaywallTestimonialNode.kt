/*
 * Holds one testimonial on a paywall: a quote with optional author, avatar and rating, plus the
 * style, visibility, animation, tap and haptic settings it overrides from PaywallNode.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are missing: absent text becomes
 * empty and absent optional fields stay null.
 */
@Serializable
data class PaywallTestimonialNode(
    override val id: String = "",
    val quote: String = "",
    val author: String? = null,
    val avatarUrl: String? = null,
    val rating: Double? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
