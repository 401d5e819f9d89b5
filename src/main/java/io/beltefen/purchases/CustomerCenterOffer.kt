/*
 * Holds one serializable offer record; every field except id has a default, so decoded input may
 * omit it.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class CustomerCenterOffer(
    val id: String,
    val title: String = "",
    val description: String = "",
    val discountType: String = "percent",
    val value: Double = 0.0,
    val durationMonths: Int? = null,
    val stripeCouponId: String? = null,
)
