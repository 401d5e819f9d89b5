/*
 * Serializable login request body that carries both the anonymous and the identified app user IDs.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginRequest(
    val anonymousAppUserId: String,
    val identifiedAppUserId: String
)
