/*
 * Serializable set of offerings with an optional current id; missing fields decode to null or
 * empty.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class Offerings(
    val currentOfferingId: String? = null,
    val offerings: List<RemoteOffering> = emptyList()
)
