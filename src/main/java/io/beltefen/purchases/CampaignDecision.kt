/*
 * Serializable campaign result: fields left out of the input decode as not present, with null
 * identifiers.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class CampaignDecision(
    val present: Boolean = false,
    val paywallId: String? = null,
    val paywallIdentifier: String? = null,
    val campaignId: String? = null,
    val ruleReason: String = "",
)
