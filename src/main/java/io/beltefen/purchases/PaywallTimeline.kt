/*
 * Serializable paywall timeline with an optional title and ordered steps; both decode to defaults
 * when absent.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTimeline(
    val title: String? = null,
    val steps: List<PaywallTimelineStep> = emptyList(),
)
