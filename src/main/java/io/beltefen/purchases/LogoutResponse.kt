/*
 * Serializable single-field holder for the new anonymous app user ID.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(val newAnonymousAppUserId: String)
