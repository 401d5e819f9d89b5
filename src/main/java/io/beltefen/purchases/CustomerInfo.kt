package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Customer info with entitlements and the active subscription, if any.
 */
@Serializable
public data class CustomerInfo(
    val appUserId: String,
    val isPremium: Boolean,
    val entitlements: Map<String, EntitlementInfo> = emptyMap(),
    val activeSubscription: SubscriptionInfo? = null,
)
