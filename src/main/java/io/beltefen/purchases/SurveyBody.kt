/*
 * Serializable record of a required reason, with optional comment and subscription id that default
 * to null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class SurveyBody(
    val reason: String,
    val comment: String? = null,
    val subscriptionId: String? = null,
)
