/*
 * Serializable error response wrapper whose nested error object is null when absent.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorEnvelope(val error: ErrorBody? = null)
