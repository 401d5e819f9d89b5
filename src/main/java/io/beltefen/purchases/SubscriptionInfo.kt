/*
 * Serializable record of one subscription's status, store, product, timestamp strings and renewal
 * flags.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input take their defaults: timestamps become null and flags become
 * false.
 */
@Serializable
data class SubscriptionInfo(
    val status: String,
    val store: String,
    val productId: String,
    val expiresAt: String? = null,
    val startsAt: String? = null,
    val cancelledAt: String? = null,
    val willRenew: Boolean = false,
    val isGracePeriod: Boolean = false,
)
