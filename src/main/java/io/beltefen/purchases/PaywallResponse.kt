/*
 * Holds one decoded paywall API response: an identifier and document, published-version details,
 * and an optional experiment assignment.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Paywall API response models.
 *
 * When decoding, a missing version field becomes "" or 0 and a missing experiment becomes null,
 * but identifier and document must be present.
 */
@Serializable
public data class PaywallResponse(
    /** Paywall identifier. */
    val identifier: String,
    /** Immutable published version ID. */
    val versionId: String = "",
    /** Published version number. */
    val versionNumber: Int = 0,
    /** Timestamp for the published version. */
    val publishedAt: String = "",
    val document: PaywallDocument,
    /** Experiment assignment metadata, when the paywall belongs to a running experiment. */
    val experiment: PaywallExperimentAssignment? = null,
)
