package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A link section of the Customer Center.
 */
@Serializable
public data class CustomerCenterSection(
    public val title: String,
    public val url: String,
    public val icon: String? = null,
)
