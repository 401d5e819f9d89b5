package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Retention configuration.
 */
@Serializable
public data class CustomerCenterRetention(
    public val enabled: Boolean = false,
    public val message: String? = null,
    public val offerText: String? = null,
    public val offers: List<CustomerCenterOffer>? = null,
)
