/*
 * Serializable exposure event body: the user and outcome, with optional experiment and variant.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class ExposureBody(
    val appUserId: String,
    val outcome: String,
    val experimentId: String? = null,
    val variant: String? = null,
)
