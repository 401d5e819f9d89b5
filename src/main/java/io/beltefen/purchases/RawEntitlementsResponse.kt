/*
 * Models a serialized entitlements response for decoding with kotlinx.serialization.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: null user and subscription, not premium, no
 * entitlements.
 */
@Serializable
internal data class RawEntitlementsResponse(
    val userId: String? = null,
    val isPremium: Boolean = false,
    val entitlements: List<String> = emptyList(),
    val subscription: RawSubscription? = null,
)
