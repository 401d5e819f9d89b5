/*
 * Defines the common properties every paywall node exposes; JSON conversion is handled entirely by
 * PaywallNodeSerializer rather than generated polymorphism.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable(with = PaywallNodeSerializer::class)
sealed class PaywallNode {
    abstract val id: String
    abstract val style: PaywallStyle?
    abstract val visibleIf: PaywallVisibilityRule?
    abstract val animation: PaywallAnimation?
    abstract val onTap: PaywallAction?
    abstract val haptic: String?
}
