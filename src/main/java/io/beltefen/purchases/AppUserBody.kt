/*
 * Serializable body carrying one app user ID, encoded by kotlinx.serialization as an object with
 * key appUserId.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class AppUserBody(val appUserId: String)
