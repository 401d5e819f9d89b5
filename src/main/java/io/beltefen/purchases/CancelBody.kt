/*
 * Serializable wrapper for one required mode string, which has no default.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class CancelBody(val mode: String)
