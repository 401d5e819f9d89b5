/*
 * One serializable timeline step; a missing title decodes as empty, and a missing subtitle or icon
 * as null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTimelineStep(
    val title: String = "",
    val subtitle: String? = null,
    val icon: String? = null,
)
