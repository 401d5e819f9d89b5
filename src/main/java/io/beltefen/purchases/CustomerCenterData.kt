package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Customer Center data.
 *
 * @property appUserId The app user's ID.
 * @property subscriptions The subscriptions.
 * @property deepLinks The deep links.
 * @property config The configuration of the customer center.
 */
@Serializable
public data class CustomerCenterData(
    public val appUserId: String = "",
    public val subscriptions: List<CustomerCenterSubscription> = listOf(),
    public val deepLinks: List<CustomerCenterDeepLink>? = null,
    public val config: CustomerCenterConfig = CustomerCenterConfig(),
)
