package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A/B experiment correlation for analytics: names which experiment the user
 * is in and which variant they saw.
 */
@Serializable
public data class PaywallExperimentAssignment(
    /** The experiment's id. */
    val id: String,
    /** The experiment's name. */
    val name: String,
    /** The variant id the user is allocated to. */
    val variant: String,
)
