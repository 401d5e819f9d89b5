package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Response from the login API containing the new app user ID and merge status.
 */
@Serializable
internal data class LoginResponse(
    val appUserId: String,
    val wasMerged: Boolean = false
)
