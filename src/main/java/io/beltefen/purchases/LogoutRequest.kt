/*
 * Serializable logout request body that holds a single app user ID.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class LogoutRequest(val appUserId: String)
