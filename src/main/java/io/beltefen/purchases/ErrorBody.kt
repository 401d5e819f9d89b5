/*
 * Internal serializable error payload shape; both fields are optional and default to null.
 */
package io.beltefen.purchases

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorBody(
    @SerialName("error")
    val error: String? = null,
    val message: String? = null,
)
